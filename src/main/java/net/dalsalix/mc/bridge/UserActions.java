/*
 * Registers user-account actions for the web and native UI on top of a UserSession and an
 * IdentityProviderRegistry. These cover checking for and listing signed-in users, refreshing a
 * user, password sign-in, re-authentication, sign-out, and an observable for failed token
 * refreshes. Password sign-in first logs in through the registry's LoginIdentityProvider, then
 * passes the resulting identity and the accepted agreements to the session's logon. getUser and
 * signOut answer the command themselves through ok, while the other handlers return a value or a
 * promise.
 */
package net.dalsalix.mc.bridge;

import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.UserSession;
import net.dalsalix.mc.service.auth.IdentityProviderRegistry;
import net.dalsalix.mc.service.auth.LoginIdentityProvider;
import net.dalsalix.mc.cdv.model.PasswordSignInRequest;

/**
 * handle requests from web and native UI to manage user
 */
public class UserActions extends ActionDispatcher {

    private static final String logTag = "d";
    private final UserSession userManager;
    private final IdentityProviderRegistry identityProvider;

    public UserActions(UserSession userManager, IdentityProviderRegistry identityProvider) {
        super();
        // Only userManager is rejected when null.
        if (userManager == null) {
            throw new IllegalArgumentException("userManager must not be null!");
        }
        this.userManager = userManager;
        this.identityProvider = identityProvider;

        registerSyncAction("action__has_user", (command) -> hasUser(command));
        registerAction("action__get_user", (command) -> getUser(command));
        registerAsyncAction("action__refresh_user", (command, cancel) -> refreshUser(command, cancel));
        registerAction("action__sign_out", (command) -> signOut(command));
        registerAsyncAction("action__re_authenticate", (command, cancel) -> reAuthenticate(command, cancel));

        registerAsyncAction("action__sign_in_password", (input, cancel) -> signInWithPassword(input, cancel));
        registerObservable("action__add_token_refresh_failed_observer", identityProvider.getTokenRefreshFailedObservable());
    }

    private Promise<User> refreshUser(CommandContext input, CancellationToken cancel)
    {
        // Argument 0 is the id of the user to fetch.
        String userId = input.getFirstObject(String.class);

        return userManager.fetchUser(userId, true, cancel);
    }

    private Promise<User> signInWithPassword(CommandContext input, CancellationToken cancel) {
        PasswordSignInRequest credentialsInput = input.getFirstObject(PasswordSignInRequest.class);
        // The identity from the login promise is chained into signInWithIdentity, so the returned
        // promise completes only after the session logon.
        return identityProvider.getIdentityProvider(LoginIdentityProvider.class).logIn(credentialsInput.getEmail(), credentialsInput.getPassword(), cancel).thenCompose((Identity identity) -> {
                    return signInWithIdentity(credentialsInput, cancel, identity);
                }
        );
    }

    private Promise signInWithIdentity(PasswordSignInRequest credentialsInput, CancellationToken cancel, Identity identity) {
        return userManager.logon(identity, credentialsInput.getAcceptedAgreements(), cancel);
    }

    private boolean hasUser(CommandContext input) {
        return userManager.isLoggedOn();
    }

    private void getUser(CommandContext input) {
        input.ok(userManager.getUsers());
    }

    private Promise<Boolean> reAuthenticate(CommandContext input, CancellationToken cancel) {
        // Without a current user the promise fails at once, and the reauthenticator is not called.
        if(userManager.getCurrentUser() == null) {
            return Async.failed(new IllegalStateException("Can't re authenticate, no user was signed in"));
        }
        return userManager.getReauthenticator().invoke(cancel);
    }

    private void signOut(CommandContext input) {
        // Each user is logged off the session and then out of the identity provider, with no
        // cancellation. ok is sent after the loop, so it is sent only if no call throws.
        for (User user : userManager.getUsers()) {
            userManager.logoff(user, net.dalsalix.mc.async.NoCancellation.token);
            this.identityProvider.logOutUser(user, net.dalsalix.mc.async.NoCancellation.token);
        }
        input.ok();
    }

}
