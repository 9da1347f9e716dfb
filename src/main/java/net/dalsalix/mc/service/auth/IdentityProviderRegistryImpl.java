/*
 * Keeps identity providers by ipId and drives token refresh for session users. Each user emitted
 * by UserSession.observeUsers is refreshed through the provider matching the user's ipId, then
 * signed in again silently with the new Identity. When a refresh fails with a TokenRefreshFailed
 * service error, the user is published on a subject. The observer added in the constructor then
 * logs that user off the session and out of the provider. Every refresh path resolves to a Boolean
 * instead of failing.
 */
package net.dalsalix.mc.service.auth;

import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.ble2.UserSession;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Subject;

public class IdentityProviderRegistryImpl implements IdentityProviderRegistry {
    private static final String TAG = "e";
    private final Map<String, IdentityProvider> identityProviders = new HashMap<>();
    private final Subject<User> tokenRefreshFailedSubject = new Subject<>();
    private final UserSession userSession;

    public IdentityProviderRegistryImpl(UserSession userSession) {
        this.userSession = userSession;
        // Providers are registered only after construction, so if a user is emitted before its
        // provider is registered, that refresh resolves to false without contacting any provider.
        this.userSession.observeUsers().subscribe(user -> onRefreshRequested(user));
        getTokenRefreshFailedObservable().addObserver(user -> logOffAfterFailedRefresh(userSession, user));
    }

    /**
     * Re-authentication errors are logged and turned into false here, so they never reach
     * handleRefreshError.
     */
    private static Boolean handleReAuthenticationError(Exception e) {
        Log2.error(TAG, "Re authentication against backend failed.", e);
        return false;
    }

    private Boolean handleRefreshError(String ipId, User user, Exception e) {
        // Async wrappers are unwrapped so that the error code check below sees the underlying
        // ServiceException.
        if (e instanceof AsyncException) {
            e = ((AsyncException) e).rootCause();
        }
        Log2.error(TAG, "Token refresh for ipId " + ipId + " failed.", e);
        // Observers are notified when the identity provider rejected the token refresh.
        if (e instanceof ServiceException && ((ServiceException) e).getErrorCode().equals("IdentityProvider.TokenRefreshFailed")) {
            tokenRefreshFailedSubject.publish(user);
        }
        // Every refresh failure ends as false, whether or not observers were notified.
        return false;
    }

    private static Boolean onReAuthenticated(User user) {
        return true;
    }

    private Promise<Boolean> reAuthenticate(String ipId, CancellationToken cancellationToken, Identity identity) {
        return userSession.logonSilently(identity, cancellationToken).then(user -> {
            return onReAuthenticated(user);
        }).recover(e -> handleReAuthenticationError(e));
    }

    /**
     * Both logoffs run with NoCancellation, and their promises are not awaited. logOutUser fails
     * its promise if the user's ipId has no provider.
     */
    private void logOffAfterFailedRefresh(UserSession session, User user) {
        Log2.debug(TAG, "Refresh token failed.");
        session.logoff(user, NoCancellation.token);
        logOutUser(user, NoCancellation.token);
    }

    private Promise onRefreshRequested(User user) {
        return refreshUser(user, NoCancellation.token);
    }

    /**
     * Example: a user whose ipId has no registered provider gets an already completed false.
     * Otherwise the chain runs refreshToken, then reAuthenticate with the new Identity, and
     * handleRefreshError maps any refresh failure.
     */
    private Promise<Boolean> refreshUser(User user, CancellationToken cancellationToken) {
        String ipId = user.getIpId();
        IdentityProvider identityProvider = identityProviders.get(ipId);
        if (identityProvider == null) {
            return Async.completedWith(Boolean.valueOf(false));
        }
        return identityProvider.refreshToken(user, cancellationToken)
                .thenCompose(identity -> reAuthenticate(ipId, cancellationToken, identity))
                .recover(e -> handleRefreshError(ipId, user, e));
    }

    @Override
    public Promise<Void> logOutUser(User user, CancellationToken cancellationToken) {
        IdentityProvider identityProvider = identityProviders.get(user.getIpId());
        if (identityProvider == null) {
            // An unknown ipId is reported through a failed promise, not a thrown exception.
            return Async.failed(new IllegalStateException("IdentityProvider with ipId " + user.getIpId()
                    + " not found!"));
        }
        return identityProvider.logOut(user, cancellationToken);
    }

    @Override
    public <T extends IdentityProvider> T getIdentityProvider(Class<T> type) {
        // Returns the first provider that is an instance of type, or null when none matches.
        // HashMap iteration order is unspecified, so with several matches the one returned is not
        // defined.
        for (IdentityProvider identityProvider : identityProviders.values()) {
            if (type.isInstance(identityProvider)) {
                return type.cast(identityProvider);
            }
        }
        return null;
    }

    @Override
    public IdentityProviderRegistry registerIdentityProvider(String ipId, IdentityProvider identityProvider) {
        // A duplicate ipId is rejected instead of replacing the existing provider. Returning this
        // allows registrations to be chained.
        if (identityProviders.get(ipId) != null) {
            throw new IllegalStateException("IdentityProvider with ipId " + ipId + " is already registered!");
        }
        identityProviders.put(ipId, identityProvider);
        return this;
    }

    @Override
    public Observable<User> getTokenRefreshFailedObservable() {
        return tokenRefreshFailedSubject.asObservable();
    }
}
