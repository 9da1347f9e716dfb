/*
 * Manages signed-in users against a REST backend and a local user store. Logon logs off existing
 * users, authenticates, fetches the user info and registers this device's mobile with the cloud
 * messaging token, and only then stores the user. The store's contents alone decide who is signed
 * in, and its first entry is the current user. Logoff unregisters the mobile, publishes the user,
 * removes it from the store and clears cookies. Logon promises are tracked so waitForPendingLogons
 * can wait for them, and the nested reauthenticator hands each stored user to observeUsers
 * subscribers for a fresh check.
 */
package net.dalsalix.mc.ble2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.LoopControl;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.http.RequestSender;
import net.dalsalix.mc.http.RestRequest;
import net.dalsalix.mc.model.Agreement;
import net.dalsalix.mc.model.AuthenticationRequest;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.Mobile;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.storage.StorageProvider;
import net.dalsalix.mc.storage.Store;
import net.dalsalix.mc.util.Dispatcher;
import net.dalsalix.mc.util.Holder;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Subject;
import net.dalsalix.mc.util.Subscribable;

public class UserSessionManager implements UserSession {
    private static final String logTag = UserSessionManager.class.getSimpleName();
    private final RequestSender restClient;
    private final CloudMessaging cloudMessaging;
    private final DeviceStateProvider deviceInfo;
    /**
     * onUserLoggedOff is the only code that publishes here, so observeUser subscribers hear of
     * each logged-off user before it leaves the store.
     */
    private final Subject<User> userSubject = new Subject<>();
    /**
     * ReauthenticatorImpl dispatches users here and takes each returned Boolean promise as that
     * user's check result; observeUsers exposes its subscriber side.
     */
    private final Dispatcher<User> usersSubject = new Dispatcher<>();
    /**
     * Holds each logon promise from its start in logon until it settles.
     */
    private final Set<Promise<?>> pendingLogons = new HashSet<>();
    private final Store<User> userStore;

    private final Reauthenticator reauthenticator;
    private final StatusProbe cookieManager;
    private final ApiUrls endpoints;


    /**
     * Re-authenticates by dispatching stored users to usersSubject, and merges calls for the same
     * user while a check is pending.
     */
    private static class ReauthenticatorImpl implements Reauthenticator {
        private final UserSession session;
        private final Dispatcher<User> userEvents;
        /**
         * Keyed by getIpUserName rather than user id, so users sharing that value share one check.
         */
        private final Map<String, Promise<Boolean>> pendingChecks = new HashMap<>();

        private ReauthenticatorImpl (UserSession session, Dispatcher<User> userEvents) {
            this.session = session;
            this.userEvents = userEvents;
        }

        private Promise<Boolean> authenticateUser(User user) {
            // Reuse a re-authentication of the same user that is still pending; the entry is
            // removed once it has completed.
            if(pendingChecks.containsKey(user.getIpUserName()))
            {
                return pendingChecks.get(user.getIpUserName());
            }

            Promise<Boolean> userCheck = userEvents.dispatch(user);

            // The entry is added before finallyDo is attached, so if removal runs at once for an
            // already completed check, the entry is there to remove.
            pendingChecks.put(user.getIpUserName(), userCheck);

            userCheck.finallyDo(() -> removePending(user));

            return userCheck;
        }

        private void removePending(User user) {
            Promise<Boolean> removed = pendingChecks.remove(user.getIpUserName());
        }

        /**
         * Resolves to false when no users are stored. Otherwise every user is checked, because the
         * loop always continues, and the result is true if any check gave true; for example, false
         * then true gives true.
         */
        public Promise<Boolean> reauthenticate(CancellationToken ct) {
            if (!session.isLoggedOn()) {
                Log2.error(logTag, "executeRequestAsync: no user to re authenticate");
                return Async.completedWith(false);
            }

            List<User> users = session.getUsers();

            Holder<Boolean> result = new Holder<>(false);

            return Async.forEachAsync(users, user -> {
                return authenticateUser(user).then(success -> {
                    if (success) {
                        result.value = true;
                    }
                    return LoopControl.Continue;
                });
            }).then(res -> result.value);
        }

        @Override
        public Promise<Boolean> invoke(CancellationToken arg) {
            return this.reauthenticate(arg);
        }
    }

    public UserSessionManager(
            StorageProvider dataContext,
            StatusProbe cookieManager,
            ApiUrls endpoints,
            RequestSender restClient,
            CloudMessaging cloudMessaging,
            DeviceStateProvider deviceInfo)
    {
        this.restClient = restClient;
        this.cloudMessaging = cloudMessaging;
        this.deviceInfo = deviceInfo;
        // dataContext, its user store and cookieManager are required and rejected with
        // IllegalArgumentException; cloudMessaging may be null and is checked before each use.
        if (dataContext == null || dataContext.userStore() == null) {
            throw new IllegalArgumentException("invalid DataContext");
        }
        if (cookieManager == null) {
            throw new IllegalArgumentException("CookieManager must not be null");
        }

        this.cookieManager = cookieManager;
        this.userStore = dataContext.userStore();
        this.endpoints = endpoints;

        this.reauthenticator = new ReauthenticatorImpl(this, this.usersSubject);

        if (cloudMessaging != null) {
            cloudMessaging.getErrorEvents()
                    // Send the received token for every signed-in user.
                    .subscribe(registrationId -> refreshAllCloudTokens(registrationId));
        }
    }


    // -- IMPLEMENTATION -

    private static Void logTokenUpdateFailed(Exception ex) {
        Log2.error(logTag, "Failed to update cloud messaging token", ex);
        return null;
    }

    private static Void logTokenUpdateError(Exception ex) {
        Log2.error(logTag, "Failed to update cloud messaging token", ex);
        return null;
    }

    private static Void logMobileRegistered(Mobile mobile) {
        Log2.debug(logTag, "mobile was successfully registered: " + mobile.getId());
        return null;
    }

    private static Void logMobileTokenUpdated(Mobile mobile) {
        Log2.debug(logTag, "cloud message token was successfully updated for mobile " + mobile.getId());
        return null;
    }

    /**
     * Registers the cloud messaging token with the mobile of each signed-in user.
     */
    private Promise<Boolean> refreshAllCloudTokens(String registrationId) {
        // The problem is only logged and the loop still runs; for users with a mobile id,
        // updateMobileToken then fails and that failure is logged.
        if (registrationId == null || registrationId.isEmpty()) {
            Log2.error(logTag, "token was null or empty. Can not refresh ");
        }

        // Iterates over a copy, so store changes during the asynchronous loop don't alter the
        // list.
        ArrayList<User> loggedInUsers = new ArrayList<>(getUsers());
        CancellationToken ct = NoCancellation.token;
        // Each step recovers its own failure and returns Continue, so one user's error doesn't
        // stop the rest; the overall value is false.
        return Async.forEachAsync(loggedInUsers,
                        user -> updateCloudToken(registrationId, ct, user))
                .fromValue(false);
    }

    /**
     * Posts ipId, the id token and the agreements; no response body is expected.
     */
    private Promise<Void> authenticate(String ipId, String idToken, List<Agreement> agreements, CancellationToken ct) {
        AuthenticationRequest info = new AuthenticationRequest(ipId, idToken, agreements);
        String uri = endpoints.authenticateUrl();

        return restClient.sendRequest(uri, RestRequest.HttpMethod.POST, info, Void.class, ct);
    }

    /**
     * Ignores the authentication result and fetches the user info.
     */
    private Promise fetchUserAfterPending(CancellationToken ct, Void res) {
        return fetchUser(ct);
    }

    private Promise finishLogon(String serialNumber, String androidId, CancellationToken ct, List list) throws AsyncException {
        // The indexes follow the argument order of Async.allResults in logon: 0 is the fetched
        // user and 1 is the registration id, which is null without cloud messaging. get() rethrows
        // a failed step, so a failed authentication fails the logon here.
        User loggedInUser = (User)((Result) list.get(0)).get();
        String registrationId = (String)((Result) list.get(1)).get();

        return registerMobile(loggedInUser, serialNumber, androidId, registrationId, ct)
                .then(mobile -> applyMobile(loggedInUser, mobile));
    }

    /**
     * Storing here is what makes the user appear in getUsers, so a user whose mobile registration
     * failed is never stored.
     */
    private User applyMobile(User user, Mobile mobileInfo) {
        user.setMobileId(mobileInfo.getId());
        user.setSignInTime(new Date());

        storeUser(user);

        return user;
    }

    private Promise<Void> unregisterMobile(User user, CancellationToken ct) {
        if (user == null) {
            return Async.failed(new IllegalArgumentException("user must not be null"));
        }

        String mobileId = user.getMobileId();
        // No mobile id means nothing was registered, so there is nothing to delete.
        if (mobileId == null) {
            return Async.completedWith(null);
        }

        Mobile info = new Mobile(mobileId, null, null, null);
        String uri = endpoints.mobileResourceUrl(user.getId(), mobileId);

        return restClient.sendRequest(uri, RestRequest.HttpMethod.DELETE, info, null, ct);
    }

    private Promise<Mobile> registerMobile(User user, String serialNumber, String androidId, String registrationId, CancellationToken ct) {
        // The id is null in the request; in logon, applyMobile takes the id from the Mobile that
        // is returned.
        Mobile info = new Mobile(null, serialNumber, androidId, registrationId);
        String mobileUrl = endpoints.mobileUrl(user.getId());
        return restClient.sendRequest(mobileUrl, RestRequest.HttpMethod.PUT, info, Mobile.class, ct);
    }

    private Promise<Mobile> updateMobileToken(User user, String registrationId, CancellationToken ct) {
        // Each check returns a failed promise rather than throwing, so the caller's recover step
        // logs it.
        if (user == null) {
            return Async.failed(new IllegalArgumentException("user must not be null"));
        }

        if (registrationId == null || registrationId.isEmpty()) {
            return Async.failed(new IllegalArgumentException("cloudMessagingToken must not be null"));
        }

        String mobileId = user.getMobileId();
        if (mobileId == null) {
            return Async.failed(new IllegalStateException("user has no cloud messaging registration"));
        }

        Mobile info = new Mobile(mobileId, null, null, registrationId);
        String mobileUrl = endpoints.mobileResourceUrl(user.getId(), mobileId);
        return restClient.sendRequest(mobileUrl, RestRequest.HttpMethod.PUT, info, Mobile.class, ct);
    }

    /**
     * Same as fetchUserAfterPending; logonSilently uses it after authenticate.
     */
    private Promise fetchUserAfterLogoff(CancellationToken ct, Void res) {
        return fetchUser(ct);
    }

    /**
     * Always resolves to Continue, even for a null user or a failed request, so forEachAsync
     * visits every user. A user without a mobile id is registered rather than updated.
     */
    private Promise<LoopControl> updateCloudToken(String registrationId, CancellationToken ct, User user) {
        if (user == null) {
            Log2.error(logTag, "User is null. Can not update cloud messaging token");
            return Async.completedWith(LoopControl.Continue);
        }

        if (user.getMobileId() == null) {
            // The user has no mobile registration yet.
            String androidId = deviceInfo.getAndroidId();
            String serialNumber = deviceInfo.getDeviceSerial();

            return registerMobile(user, serialNumber, androidId, registrationId, ct)
                    .then(UserSessionManager::logMobileRegistered)
                    .recover(UserSessionManager::logTokenUpdateFailed)
                    .fromValue(LoopControl.Continue);
        }

        return updateMobileToken(user, registrationId, ct)
                .then(UserSessionManager::logMobileTokenUpdated)
                .recover(UserSessionManager::logTokenUpdateError)
                .fromValue(LoopControl.Continue);
    }

    private void storeUser(User user) {
        // Throws for a null user or a null or empty id, because the id is the store key.
        if (user == null || user.getId() == null || user.getId().isEmpty()) {
            throw new IllegalArgumentException("user was null or invalid");
        }

        userStore.put("", user.getId(), user);
    }

    private void removePendingLogon(Promise promise) {
        pendingLogons.remove(promise);
    }

    private Promise<User> fetchUser(CancellationToken ct) {
        // GETs userInfoUrl(true) and parses the response as User; fetchUser, logon and
        // logonSilently all rely on it.
        String url = endpoints.userInfoUrl(true);
        return restClient.sendRequest(url, RestRequest.HttpMethod.GET, null, User.class, ct);
    }

    /**
     * Runs after unregisterMobile even when that failed. The user is published before removal, so
     * subscribers that read getUsers still find it; cookies are cleared last.
     */
    private Void onUserLoggedOff(User user, Void res) {
        if (cloudMessaging != null) {
            cloudMessaging.unregister();
        }

        userSubject.publish(user);
        userStore.remove("", user.getId());
        cookieManager.clearCookies();

        return null;
    }

    private static Void logUnregisterFailed(Exception ex) {
        // Signing out goes on even if unregistering the mobile failed.
        Log2.warn(logTag, "Unregister mobile failed.", ex);
        return null;
    }

    private static User useCachedUser(User user, Exception e) {
        // Return the previously cached user.
        Log2.warn(logTag, "Failed to fetch UserInfo. Return cached value", e);
        return user;
    }

    private User copySignInState(User current, User next) {
        // Carry over the locally stored sign-in time and mobile id.
        next.setSignInTime(current.getSignInTime());
        next.setMobileId(current.getMobileId());

        storeUser(next);
        return next;
    }


    private static void logPendingLogonsDone() {
        Log2.debug(logTag, "Waiting for pending logons completed.");
    }



    // -- API --

    @Override
    public List<User> getUsers() {
        // Callers never get null; a missing list from the store becomes an empty list.
        List<User> users = userStore.getAll2("");
        if(users == null) {
            return new ArrayList<>();
        }
        return users;
    }

    @Override
    public Promise<User> fetchUser(String userId, boolean force, CancellationToken ct) {
        User currentUser = getCurrentUser();
        // Only the current user, the first stored one, can be fetched; any other id fails with
        // IllegalStateException.
        if(currentUser == null || !currentUser.getId().equals(userId)) {
            return Async.failed(new IllegalStateException("User not found"));
        }

        // Return the previously cached user.
        if(!force) {
            return Async.completedWith(currentUser);
        }

        // With force set, a fetch failure still resolves, to the cached user.
        return fetchUser(ct)
                .then(fetchedUser -> copySignInState(currentUser, fetchedUser))
                .recover(e -> useCachedUser(currentUser, e));
    }

    /**
     * Ensure that the logon process has completed.
     *
     * @param ct Cancellation Token
     * @return a promise that gets completed once the logon process has completed.
     *
     */
    public Promise<Void> waitForPendingLogons(CancellationToken ct) {
        // With nothing pending, this resolves at once.
        if(pendingLogons.isEmpty()) {
            return Async.completedWith(null);
        }

        Log2.debug(logTag, "A logon process is pending - waiting for it to complete.");
        // Waits on a copy, since each logon removes itself from the set when it settles.
        return Async.allOf(new ArrayList<>(pendingLogons))
                .toVoid()
                .finallyDo(UserSessionManager::logPendingLogonsDone);
    }

    @Override
    public Promise<User> logon(Identity identity, List<Agreement> agreements, CancellationToken ct) {
        String androidId = deviceInfo.getAndroidId();
        String serialNumber = deviceInfo.getDeviceSerial();

        // Only one signed-in user is supported; other users are logged off.
        List<Promise<Void>> logoffs = new ArrayList<>();
        if (this.getUsers().size() > 0)
        {
            Log2.warn (logTag, "It is at least one another user signed in. Multi user is not supported yed. Other users get logged out now");
            // Iterates over a copy because logoff removes users from the store. Authentication
            // below waits for these logoffs, because a completed logoff clears the session cookies.
            for (User i : new ArrayList<>(this.getUsers())) {
                logoffs.add(logoff(i, ct));
            }
        }

        Promise authentication = Async.allOf(logoffs)
                .thenCompose(done -> authenticate(identity.getIpId(), identity.getIdToken(), agreements, ct))
                .thenCompose(res -> fetchUserAfterPending(ct, res));

        // The registration id is requested alongside authentication, not after it.
        Promise registrationIdPromise = this.cloudMessaging != null ? this.cloudMessaging.requestRegistrationId() : Async.completedWith(null);

        // allResults keeps each step's Result, so finishLogon sees and rethrows a failure from
        // either branch.
        Promise promise = Async.allResults(authentication, registrationIdPromise)
                .thenCompose(list -> finishLogon(serialNumber, androidId, ct, (List) list));

        // The set holds the inner promise while the caller gets the finallyDo one; removal runs
        // whether the logon succeeds or fails.
        pendingLogons.add(promise);

        return promise.finallyDo(() -> removePendingLogon(promise));
    }

    /**
     * Authenticates without agreements and returns the fetched user, but does not register a
     * mobile, store the user or join pendingLogons.
     */
    public Promise<User> logonSilently(Identity identity, CancellationToken ct) {
        return authenticate(identity.getIpId(), identity.getIdToken(), null, ct)
                .thenCompose(res -> fetchUserAfterLogoff(ct, res));
    }

    @Override
    public Promise<Void> logoff(User user, CancellationToken ct) {
        // Unregister failures are recovered, so the local sign-out still happens.
        return unregisterMobile(user, ct).
                recover(UserSessionManager::logUnregisterFailed)
                .then(res -> onUserLoggedOff(user, res));
    }

    @Override
    public boolean isLoggedOn() {
        // True once at least one user is stored.
        List<User> users = getUsers();
        return users != null && !users.isEmpty();
    }

    @Override
    public User getCurrentUser() {
        // The first stored user is the current one; with no users stored, this returns null.
        List<User> users = getUsers();
        if (users == null || users.size() == 0) {
            return null;
        }
        return users.get(0);
    }

    public Observable<User> observeUser() {
        return userSubject.asObservable();
    }

    /**
     * Subscribers receive the users dispatched by the reauthenticator.
     */
    public Subscribable<User> observeUsers() { return usersSubject.getSubscriber(); }

    public Reauthenticator getReauthenticator() { return reauthenticator; }

}
