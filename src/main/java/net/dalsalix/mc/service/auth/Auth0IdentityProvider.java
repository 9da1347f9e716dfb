package net.dalsalix.mc.service.auth;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.DeviceStateProvider;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.model.auth0.Auth0Data;
import net.dalsalix.mc.storage.Store;
import net.dalsalix.mc.storage.StorageProvider;

/**
 * The "com.auth0" identity provider: password sign-in with the Auth0 account named in the backend
 * config. The refresh token is kept in the auth0 store under the user name, so the ID token can be
 * refreshed later and the refresh token revoked on log-out.
 */
public class Auth0IdentityProvider implements LoginIdentityProvider {
    private static final String DOMAIN = "auth0";

    private final DeviceStateProvider deviceStateProvider;
    private final Store<Auth0Data> auth0Store;

    public Auth0IdentityProvider(DeviceStateProvider deviceStateProvider, StorageProvider storageProvider) {
        this.deviceStateProvider = deviceStateProvider;
        this.auth0Store = storageProvider.auth0Store();
    }

    private Promise<Auth0Client> getClient(CancellationToken cancellationToken) {
        return deviceStateProvider.getConfig(cancellationToken)
                .then(config -> new Auth0Client(config.getAuth0Config()));
    }

    @Override
    public Promise<Identity> logIn(String identifier, String credential, CancellationToken cancellationToken) {
        return getClient(cancellationToken)
                .thenCompose(client -> client.logIn(identifier, credential))
                .then(credentials -> {
                    auth0Store.put(DOMAIN, identifier, new Auth0Data(credentials.getRefreshToken()));
                    return new Identity("com.auth0", credentials.getIdToken());
                });
    }

    /**
     * Any failure, a missing refresh token included, ends as TokenRefreshFailed.
     */
    @Override
    public Promise<Identity> refreshToken(User user, CancellationToken cancellationToken) {
        Auth0Data data = auth0Store.get(DOMAIN, user.getIpUserName());
        return getClient(cancellationToken)
                .thenCompose(client -> client.renew(data.getRefreshToken()))
                .then(credentials -> new Identity("com.auth0", credentials.getIdToken()))
                .recover(e -> {
                    throw new ServiceException(new TkErrorDescriptor(
                            "IdentityProvider.TokenRefreshFailed", "Auth0 token refresh failed", e));
                });
    }

    /**
     * Forgets the user's refresh token and revokes it; a user with none completes at once.
     */
    @Override
    public Promise<Void> logOut(User user, CancellationToken cancellationToken) {
        Auth0Data data = auth0Store.get(DOMAIN, user.getIpUserName());
        if (data == null) {
            return Async.completedWith(null);
        }
        auth0Store.remove(DOMAIN, user.getIpUserName());
        return getClient(cancellationToken)
                .thenCompose(client -> client.revokeToken(data.getRefreshToken()));
    }
}
