/*
 * Declares a registry of identity providers keyed by ipId. It offers per-user logout, lookup of a
 * provider by type, and an observable that reports users whose token refresh failed.
 */
package net.dalsalix.mc.service.auth;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.util.Observable;

public interface IdentityProviderRegistry {
    Promise<Void> logOutUser(User user, CancellationToken cancellationToken);

    <T extends IdentityProvider> T getIdentityProvider(Class<T> type);

    IdentityProviderRegistry registerIdentityProvider(String ipId, IdentityProvider identityProvider);

    Observable<User> getTokenRefreshFailedObservable();
}
