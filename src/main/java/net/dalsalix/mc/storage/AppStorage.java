/*
 * Builds the app's nine typed stores and brings their saved data up to data version 4 before
 * anything else can use them. One plain config store is created first, and eight encrypted stores
 * share a password taken from the device's ANDROID_ID. Each store is wrapped in a CachedStore of
 * 100 entries. The constructor reads dataVersion from the config store, runs global and per-store
 * migration for older data, refuses newer data, and then records version 4. The StorageProvider
 * getters return these shared instances.
 */
package net.dalsalix.mc.storage;

import android.content.Context;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.model.auth0.Auth0Data;

public class AppStorage
    implements StorageProvider {

    /**
     * Only unencrypted store, and it holds dataVersion, so it must exist before the version check
     * below.
     */
    private final Store<String> configStore;
    private final Store<String> prefsStore;
    private final Store<String> userSettingsStore;
    private final Store<String> cookieStore;
    private final Store<User> userStore;
    private final Store<CryptArtifacts> keyStore;
    private final Store<Grant> keyGrantStore;
    private final Store<PushPackage.List> pushPackageStore;
    private final Store<Auth0Data> auth0Store;

    /**
     * All nine stores in a fixed order; per-store migration walks them in this order.
     */
    private final List<Store<?>> stores;

    public AppStorage(Context context) {
        configStore = new CachedStore<>(new PlainStore<String>(context, "config", String.class), 100);

        // The same password goes to every encrypted store, and each store mixes in its own domain
        // name when deriving keys, so their keys still differ.
        String devicePassword = getDevicePassword(context, configStore);

        prefsStore = new CachedStore<>(new EncryptedStore<String>(context, "prefsE", String.class, devicePassword), 100);
        userSettingsStore = new CachedStore<>(new EncryptedStore<String>(context, "userSettingsE", String.class, devicePassword), 100);
        cookieStore = new CachedStore<>(new EncryptedStore<String>(context, "cookieE", String.class, devicePassword), 100);
        userStore = new CachedStore<>(new EncryptedStore<User>(context, "userE", User.class, devicePassword), 100);
        keyStore = new CachedStore<>(new EncryptedStore<CryptArtifacts>(context, "keyE", CryptArtifacts.class, devicePassword), 100);
        keyGrantStore = new CachedStore<>(new EncryptedStore<Grant>(context, "keyGrantE", Grant.class, devicePassword), 100);
        pushPackageStore = new CachedStore<>(new EncryptedStore<PushPackage.List>(context, "pushPackageE", PushPackage.List.class, devicePassword), 100);
        auth0Store = new CachedStore<>(new EncryptedStore<net.dalsalix.mc.model.auth0.Auth0Data>(context, "auth0E", net.dalsalix.mc.model.auth0.Auth0Data.class, devicePassword), 100);

        stores = Arrays.asList(configStore, prefsStore, userSettingsStore, cookieStore, userStore, keyStore, keyGrantStore, pushPackageStore, auth0Store);

        int oldVersion;
        // The empty string is the global domain. A missing value counts as version 0, and a
        // non-numeric value makes parseInt throw, which aborts construction.
        String oldVersionStr = configStore.get("", "dataVersion");
        if (oldVersionStr != null) {
            oldVersion = Integer.parseInt(oldVersionStr);
        }
        else {
            oldVersion = 0;
        }
        // Version 4 skips migration, an older version migrates, and a newer one throws before
        // version 4 is written. The version is rewritten on every successful construction, even
        // when nothing migrated.
        if (oldVersion == 4) {
            /* nothing to do */
        }
        else if (oldVersion < 4) {
            /* migrate global things */
            migrate(context, oldVersion);
            /* migrate all stores */
            for (Store<?> store : stores) {
                // Runs after the global migration; CachedStore evicts its cache here, then
                // delegates to the inner store, whose migrate does nothing.
                store.migrate(oldVersion);
            }
        }
        else {
            throw new UnsupportedOperationException("Cannot downgrade storage.");
        }

        /* write new data version */
        configStore.put("", "dataVersion", "4");
    }

    /**
     * The password is the ANDROID_ID with a fixed prefix. If that ID changes, the derived keys and
     * the encrypted file names change too, so existing entries are no longer found.
     */
    private static String getDevicePassword(Context context, Store<String> configStore) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return "pwd" + androidId;
    }

    /**
     * The steps add up: each if covers every version below its limit. Version 0 runs all three
     * blocks in order, version 2 runs the last two, and version 3 only clears cookies.
     */
    private void migrate(Context context, int oldVersion) {
        if (oldVersion < 2) {
            // Key material is stored under each user's mobile id as the domain. It is cleared
            // while the user list can still be read, before the users are dropped.
            for (User user : userStore.getAll2("")) {
                keyStore.clear(user.getMobileId());
            }
            userStore.clear("");
            cookieStore.clear("");
        }
        if (oldVersion < 3) {

            // Opens the older plain files. This "config" file is the same one configStore reads,
            // because both PlainStore instances build the same preferences name.
            Store<String> oldConfigStore = new PlainStore<String>(context, "config", String.class);

            Store<String> oldCookieStore = new PlainStore<String>(context, "cookie", String.class);

            Store<User> oldUserStore = new PlainStore<User>(context, "user", User.class);

            Store<CryptArtifacts> oldKeyStore = new PlainStore<CryptArtifacts>(context, "key", CryptArtifacts.class);

            Store<Grant> oldKeyGrantStore = new PlainStore<Grant>(context, "keyGrant", Grant.class);

            Store<PushPackage.List> oldPushPackageStore = new PlainStore<PushPackage.List>(context, "pushPackage", PushPackage.List.class);

            /* copy data */
            Set<String> oldConfigKeys = new HashSet<>(oldConfigStore.keys(""));
            // dataVersion stays in the plain config file. Every other old config key moves into
            // the encrypted prefsStore and is removed from the source.
            oldConfigKeys.remove("dataVersion");
            copyKeys(oldConfigStore, prefsStore, "", oldConfigKeys);
            // copyAll also clears the source domain after copying, so the old plain files end up
            // empty.
            copyAll(oldCookieStore, cookieStore, "");
            copyAll(oldUserStore, userStore, "");
            copyAll(oldKeyStore, keyStore, "");
            copyAll(oldKeyGrantStore, keyGrantStore, "");
            copyAll(oldPushPackageStore, pushPackageStore, "");

            /* do not migrate Auth0Data */

            /* copy keys and grants */
            for (User user : userStore.getAll2("")) {
                // Runs after the users were copied, so it walks the migrated user list. Keys move
                // per mobile id and grants per user id.
                copyAll(oldKeyStore, keyStore, user.getMobileId());
                copyAll(oldKeyGrantStore, keyGrantStore, user.getId());
            }
        }
        if (oldVersion < 4) {
            // Every migration from below version 4 drops cookies, including those just copied in
            // the step above.
            cookieStore.clear("");
        }
    }

    /**
     * Moves every key of one domain from the first store to the second, then clears that domain in
     * the source; it works for any two stores of the same type.
     */
    private <T> void copyAll(Store<T> oldConfigStore, Store<T> prefsStore, String domain) {
        copyKeys(oldConfigStore, prefsStore, domain, oldConfigStore.keys(domain));
        oldConfigStore.clear(domain);
    }

    /**
     * A null key set does nothing. Each key is written to the target before it is removed from the
     * source, so a failure partway through leaves that entry in at least one of the two stores.
     */
    private <T> void copyKeys(Store<T> from, Store<T> to, String domain, Set<String> keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            to.put(domain, key, from.get(domain, key));
            from.remove(domain, key);
        }
    }

    /**
     * The getters return the shared cached instances built in the constructor, so all callers see
     * the same caches.
     */
    @Override
    public Store<String> cookieStore() {
        return cookieStore;
    }

    @Override
    public Store<User> userStore() {
        return userStore;
    }

    @Override
    public Store<CryptArtifacts> keyStore() {
        return keyStore;
    }

    @Override
    public Store<Grant> keyGrantStore() {
        return keyGrantStore;
    }

    @Override
    public Store<String> prefsStore() {
        return prefsStore;
    }

    @Override
    public Store<String> userSettingsStore() {
        return userSettingsStore;
    }

    @Override
    public Store<PushPackage.List> pushPackageStore() {
        return pushPackageStore;
    }

    @Override
    public Store<Auth0Data> auth0Store() {
        return auth0Store;
    }
}
