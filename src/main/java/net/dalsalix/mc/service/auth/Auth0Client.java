/*
 * Wraps the Auth0 Android SDK authentication client so that each call returns a Promise: login,
 * token renewal, user info and profile lookups, and token revocation. The constructor builds the
 * SDK objects once from a client id, domain and connection. Every request then goes through
 * toTask, which turns the SDK's success and failure callbacks into a completed or failed promise.
 */
package net.dalsalix.mc.service.auth;

import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.TaskCompletionSource;
import net.dalsalix.mc.model.Auth0Config;

class Auth0Client {
    private final String domain;
    private final String connection;
    private final com.auth0.android.a_2 auth0;

    private final com.auth0.android.b.a_2 authClient;

    Auth0Client(String clientId, String domain, String connection) {
        this.domain = domain;
        this.connection = connection;
        String account = domain.replace("https://", "");
        com.auth0.android.a_2 auth0 = new com.auth0.android.a_2(clientId, account);
        auth0.a(true);
        this.auth0 = auth0;
        this.authClient = new com.auth0.android.b.a_2(auth0);
    }

    Auth0Client(Auth0Config auth0Config) {
        // Delegates to the main constructor, using the config's server value as the domain.
        this(auth0Config.getClientId(), auth0Config.getServer(), auth0Config.getConnection());
    }

    // Adapts a callback based request to a promise.
    private <T> Promise<T> toTask(final com.auth0.android.e.e<T, com.auth0.android.b.b> request) {
        final TaskCompletionSource<T> taskCompletionSource = new TaskCompletionSource<>();
        // The returned promise settles only when one of the two callback overloads runs. The error
        // overload fails it with the SDK error, and the value overload completes it with the
        // result.
        request.a(new com.auth0.android.c.a_2<T, com.auth0.android.b.b>() {
            @Override
            public void a(com.auth0.android.b.b error) {
                taskCompletionSource.setException(error);
            }

            @Override
            public void a(T t) {
                taskCompletionSource.setResult(t);
            }
        });

        return taskCompletionSource.getTask();
    }

    Promise<com.auth0.android.f.Credentials> logIn(String email, String password) {
        // Logins use the connection fixed at construction.
        return toTask(this.authClient.login(email, password, this.connection));
    }

    Promise<com.auth0.android.f.Credentials> renew(String refreshToken) {
        return toTask(this.authClient.renew(refreshToken));
    }

    Promise<com.auth0.android.f.a_2> getUserInfo(String token) {
        return toTask(this.authClient.b(token));
    }

    Promise<com.auth0.android.f.a_2> getAuthorizedUserInfo(String tokenType, String token, String userId) {
        // Besides the token and token type, this request uses the stored connection, the domain
        // with "/userinfo" appended, and the user id.
        return toTask(this.authClient
            .a(tokenType, token, this.connection)
            .b(this.domain + "/userinfo").a(userId));
    }

    Promise<com.auth0.android.f.b> getUserProfile(String token) {
        return toTask(this.authClient.c(token));
    }

    Promise<Void> revokeToken(String refreshToken) {
        return toTask(this.authClient.a(refreshToken));
    }
}
