/*
 * Declares accessors for eight typed stores: cookies, users, key material, key grants,
 * preferences, user settings, push package lists and Auth0 data.
 */
package net.dalsalix.mc.storage;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.model.auth0.Auth0Data;

public interface StorageProvider {

    public Store<String> cookieStore();

    public Store<User> userStore();

    public Store<CryptArtifacts> keyStore();

    public Store<Grant> keyGrantStore();

    public Store<String> prefsStore();

    public Store<String> userSettingsStore();

    public Store<PushPackage.List> pushPackageStore();

    public Store<Auth0Data> auth0Store();
}
