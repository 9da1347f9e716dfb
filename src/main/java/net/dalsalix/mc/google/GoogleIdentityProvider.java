/*
 * Gets Google identity tokens for users through Google Sign-In and GoogleAuthUtil, wrapping each
 * callback API in a TaskCompletionSource so callers receive Promises. The scope is not fixed.
 * fetchScope downloads the server's auth config and picks the "com.google" entry, and
 * buildSignInOptions turns that into either an ID-token request or an OAuth scope. signIn launches
 * the interactive sign-in activity and settles on its result. refreshToken signs in silently for
 * the matching signed-in account, falls back to a GoogleAuthUtil fetch when no account is signed
 * in, and fails when a different account is signed in.
 */
package net.dalsalix.mc.google;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.PermissionRequester;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.async.TaskCompletionSource;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.http.RequestSender;
import net.dalsalix.mc.http.RestRequest;
import net.dalsalix.mc.model.AuthConfig;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.service.auth.IdentityProvider;

/**
 * A {@link IdentityProvider} implementation that uses google's identity service to get
 * a user identity token.
 */
public class GoogleIdentityProvider implements IdentityProvider {

    private static final String TAG = "a";

    private final Application application;
    private final ApiUrls serverConfig;
    private final RequestSender httpService;
    /**
     * Used both to register the result listener and to start the sign-in activity, so the result
     * is routed back to onSignInResult.
     */
    private final int signInRequestCode;

    public GoogleIdentityProvider(Application application,
                                  ApiUrls tapkeyServerConfig,
                                  RequestSender httpService,
                                  int signInRequestCode){
        this.application = application;
        this.serverConfig = tapkeyServerConfig;
        this.httpService = httpService;
        this.signInRequestCode = signInRequestCode;
    }

    private static GoogleSignInOptions buildSignInOptions(String scope) {
        GoogleSignInOptions.Builder builder =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestProfile();

        // The prefix is 26 characters long, so "audience:server:client_id:abc" requests an ID
        // token for client "abc"; any other value is requested as an OAuth scope. scope must be
        // non-null, or startsWith throws.
        if(scope.startsWith("audience:server:client_id:")) {
            builder.requestIdToken(scope.substring(26));
        } else {
            builder.requestScopes(new Scope(scope));
        }

        return builder.build();
    }

    private static String getGoogleScope(AuthConfig authConfig) {

        // Build up a map for fast lookup of the provider to ip mapping.
        Map<String, String> ipScopeMap = new HashMap<>();
        if(authConfig != null && authConfig.getIps() != null) {
            for (Map.Entry<String, AuthConfig.AuthConfigIp> ipEntry : authConfig.getIps().entrySet()) {
                if (ipEntry.getKey() != null && ipEntry.getValue() != null) {
                    ipScopeMap.put(ipEntry.getKey(), ipEntry.getValue().getScope());
                }
            }
        }

        // Null when the config, its ips map or the "com.google" entry is missing.
        return ipScopeMap.get("com.google");
    }

    /**
     * Settles through onRefreshComplete; an exception while creating the client or starting the
     * call fails the promise instead of propagating.
     */
    private Promise silentSignIn(GoogleSignInOptions signInOptions) {
        try {
            GoogleSignInClient signInClient = GoogleSignIn.getClient(application, signInOptions);
            TaskCompletionSource<Identity> completionSource = new TaskCompletionSource<>();
            signInClient.silentSignIn()
                    .addOnCompleteListener((task) -> onRefreshComplete(completionSource, task));
            return completionSource.getTask();
        }
        catch (Exception e) {
            return Async.failed(e);
        }
    }

    /**
     * Receives the token fetch outcome whether it succeeded or failed; get() rethrows a failure as
     * AsyncException. A UserRecoverableAuthException at its root is rewrapped as
     * TokenRefreshFailed carrying that exception, and other failures pass through unchanged.
     */
    private static Promise tokenToIdentity(Result result) {

        String googleUserToken;

        try
        {
            googleUserToken = (String) result.get();
        }
        catch(AsyncException e) {

            Exception rootCause = e.rootCause();
            if(rootCause instanceof UserRecoverableAuthException)
            {
                ServiceException be = new ServiceException(
                        new TkErrorDescriptor(
                                "IdentityProvider.TokenRefreshFailed",
                                "refresh token failed",
                                rootCause));

                return Async.failed(be);
            }
            else
                return Async.failed(e);
        }
        catch (Exception e)
        {
            return Async.failed(e);
        }

        // Wraps the string returned by GoogleAuthUtil, while the sign-in paths use the account's
        // ID token.
        return Async.completedWith(new Identity("com.google", googleUserToken));
    }

    private Promise<GoogleSignInOptions> getSignInOptions(CancellationToken ct) {
        return fetchScope(ct).then((scope) -> GoogleIdentityProvider.buildSignInOptions(scope));
    }

    private Promise startSignIn(PermissionRequester activity,
                                GoogleSignInOptions signInOptions) {

        final TaskCompletionSource<Identity> taskCompletionSource = new TaskCompletionSource<>();

        // The listener is registered before the intent starts, so the activity result cannot
        // arrive unhandled.
        activity.setOnActivityResultListener(signInRequestCode, (k, resultCode, data) -> {
            onSignInResult(taskCompletionSource, k, resultCode, data);
        });

        try {
            Intent signInIntent = GoogleSignIn.getClient(activity.getContext(), signInOptions).getSignInIntent();
            activity.startActivityForResult(signInIntent, signInRequestCode);
        } catch (Exception exception) {
            taskCompletionSource.setException(exception);
        }

        return taskCompletionSource.getTask();
    }

    private Promise<String> fetchGoogleToken(User user, String scope) {
        // Wrapping in Async.fromCallable turns getToken's checked exceptions into a failed
        // promise.
        return Async.fromCallable(() -> getGoogleToken(user, scope));
    }

    /**
     * Used as a recover handler that always throws, so any failure becomes TokenRefreshFailed.
     */
    private static Identity failNoSignedInUser(Exception ex) {
        // refresh token failed, no user signed in.
        throw new ServiceException(new TkErrorDescriptor(
                "IdentityProvider.TokenRefreshFailed",
                "Request a token refresh, but no user was signed in.",
                null));
    }

    private static void onRefreshComplete(
            TaskCompletionSource<Identity> task,
            Task<GoogleSignInAccount> refreshTask)
    {
        // Every failed silent sign-in maps to TokenRefreshFailed, and the original exception is
        // only logged.
        if (!refreshTask.isSuccessful()) {
            // refresh token failed
            Log.e(TAG, "Refreshing token failed", refreshTask.getException());

            task.setException(new ServiceException(new TkErrorDescriptor(
                    "IdentityProvider.TokenRefreshFailed",
                    "Failed to refresh token",
                    null)));
        } else {

            GoogleSignInAccount googleSignInAccount = refreshTask.getResult();
            // The ID token is null unless the options requested one, which happens only when the
            // scope had the client id prefix.
            Identity identity = new Identity("com.google",
                    googleSignInAccount.getIdToken());

            task.setResult(identity);
        }
    }

    private static void onSignInResult(TaskCompletionSource<Identity> task,
                                PermissionRequester activity,
                                int resultCode,
                                Intent data) {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

        Status status = result.getStatus();

        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            Identity identity = new Identity("com.google", acct != null
                    ? acct.getIdToken()
                    : null);

            task.setResult(identity);

        } else if (status.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
            task.setException(new ServiceException(new TkErrorDescriptor("Canceled", "Sign in was canceled by user", null)));
        } else {
            task.setException(new ServiceException(new TkErrorDescriptor("GenericError", "Failed to sign in with google: " + status.getStatusMessage(), null)));
        }
    }

    private String getGoogleToken(User user, String scope)
            throws GoogleAuthException, IOException
    {
        // The account name is the user's IP user name, the same value that logOut and refreshToken
        // compare with the Google account email.
        return GoogleAuthUtil.getToken(application, user.getIpUserName(), scope);
    }

    private Promise<String> fetchScope(CancellationToken ct) {
        String authConfigUrl = serverConfig.authConfigUrl();

        // The google scope is read from the server's auth config.
        return httpService.sendRequest(authConfigUrl, RestRequest.HttpMethod.GET, null, AuthConfig.class, ct)
                .then((authConfig) -> getGoogleScope(authConfig));
    }

    private static void onSignOutComplete(
            TaskCompletionSource<Void> task,
            Task<Void> signInTask)
    {
        if (signInTask.isSuccessful()) {
            // success
            Log.d(TAG, "Log out was successful");
            task.setResult(null);
        } else {
            // failure
            Exception exception = signInTask.getException();
            Log.e(TAG, "Failed to sgn out", exception);
            // Sign-out failures surface as a plain RuntimeException, not a ServiceException.
            task.setException(new RuntimeException("Failed to sign out", exception));
        }
    }

    private Promise<Identity> refreshTokenForScope(User user, CancellationToken ct) {

        // tokenToIdentity also sees a failure from the scope fetch or the token fetch.
        return fetchScope(ct)
                .thenCompose((scope) -> fetchGoogleToken(user, scope))
                .handleCompose(GoogleIdentityProvider::tokenToIdentity);

    }

    public Promise<Void> signOutOfGoogle() {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).build();

        final TaskCompletionSource<Void> task = new TaskCompletionSource<>();

        GoogleSignIn.getClient(application, signInOptions).signOut()
                .addOnCompleteListener((signInTask) -> onSignOutComplete(task, signInTask));

        return task.getTask();
    }

    /**
     * Initiates an async sign-in operation with google.
     *
     * @param permissionRequester The permission requester used to initiate the sign-in operation.
     * @param cancellationToken A token, which can be used to signal the cancellation of the operation.
     *
     * @return A promise which will complete with the result of the sign-in operation.
     */
    public Promise<Identity> signIn(PermissionRequester permissionRequester, CancellationToken cancellationToken) {
        // A failed auth config fetch fails the promise before any sign-in UI is shown.
        return getSignInOptions(cancellationToken).thenCompose((signInOptions) ->
                startSignIn(permissionRequester, signInOptions));
    }

    @Override
    public Promise<Void> logOut(User user, CancellationToken ct) {
        GoogleSignInAccount signedInGoogleUser = GoogleSignIn.getLastSignedInAccount(application);
        // Signs out only when the account email equals the user's IP user name; the absent and
        // mismatched cases just log and complete with null.
        if(signedInGoogleUser == null) {
            Log.e(TAG, "Tried to sign out, but no google account was signed in.");
        } else if(Objects.equals(signedInGoogleUser.getEmail(), user.getIpUserName())){
            return signOutOfGoogle();
        } else {
           Log.e(TAG, "Tried to sign out with a user, which was not signed in.");
        }

        return Async.completedWith(null);
    }

    @Override
    public Promise<Identity> refreshToken(User user, CancellationToken ct) {

        // Resolve user with identity provider to get identity provider user.
        GoogleSignInAccount signedInGoogleUser = GoogleSignIn.getLastSignedInAccount(application);
        // No account is signed in, so the token is fetched through GoogleAuthUtil with the stored
        // user name.
        if(signedInGoogleUser == null){
            Log.e(TAG, "Request a token refresh, but no user was signed in.");

            // try to authenticate the user with saved credentials.
            return refreshTokenForScope(user, ct)
                    .recover(GoogleIdentityProvider::failNoSignedInUser);
        } else if(!Objects.equals(signedInGoogleUser.getEmail(), user.getIpUserName())) {
            // A different account is signed in, and refreshing would return that account's token,
            // so the call fails.
            Log.e(TAG, "Request a token refresh for a user, which was not signed in.");
            return Async.failed(new ServiceException(new TkErrorDescriptor(
                    "IdentityProvider.TokenRefreshFailed",
                    "Request token refresh for a user, which was not signed in.",
                    null)));
        } else {
            // The same account is signed in, so options are rebuilt from the current scope and a
            // silent sign-in returns its ID token.
            return getSignInOptions(ct)
                    .thenCompose((options) -> silentSignIn(options));
        }
    }
}
