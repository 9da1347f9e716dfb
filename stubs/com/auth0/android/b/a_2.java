package com.auth0.android.b;

import com.auth0.android.e.e;
import com.auth0.android.f.Credentials;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Auth0 authentication API client. It calls the account's domain over HTTP:
 * POST /oauth/token (password and refresh_token grants), GET /userinfo, POST /tokeninfo,
 * POST /oauth/revoke; JSON bodies; any non-2xx answer fails with b.
 */
public class a_2 {
    private static final Gson GSON = new Gson();

    private final com.auth0.android.a_2 account;

    public a_2(com.auth0.android.a_2 account) {
        this.account = account;
    }

    /** Password sign-in in the given connection (realm). */
    public e<Credentials, b> login(String username, String password, String connection) {
        Map<String, String> body = new HashMap<>();
        body.put("grant_type", "password");
        body.put("username", username);
        body.put("password", password);
        body.put("realm", connection);
        body.put("client_id", account.getClientId());
        body.put("scope", "openid email offline_access");
        return new e<>(() -> call("POST", account.getDomainUrl() + "/oauth/token", null, body, Credentials.class));
    }

    /** New credentials for a refresh token. */
    public e<Credentials, b> renew(String refreshToken) {
        Map<String, String> body = new HashMap<>();
        body.put("grant_type", "refresh_token");
        body.put("refresh_token", refreshToken);
        body.put("client_id", account.getClientId());
        return new e<>(() -> call("POST", account.getDomainUrl() + "/oauth/token", null, body, Credentials.class));
    }

    /** User info for an access token. */
    public e<com.auth0.android.f.a_2, b> b(String accessToken) {
        return new e<>(() -> call("GET", account.getDomainUrl() + "/userinfo", "Bearer " + accessToken, null,
                com.auth0.android.f.a_2.class));
    }

    /** Profile for an ID token. */
    public e<com.auth0.android.f.b, b> c(String idToken) {
        Map<String, String> body = new HashMap<>();
        body.put("id_token", idToken);
        return new e<>(() -> call("POST", account.getDomainUrl() + "/tokeninfo", null, body, com.auth0.android.f.b.class));
    }

    /** Revokes a refresh token. */
    public e<Void, b> a(String refreshToken) {
        Map<String, String> body = new HashMap<>();
        body.put("client_id", account.getClientId());
        body.put("token", refreshToken);
        return new e<>(() -> call("POST", account.getDomainUrl() + "/oauth/revoke", null, body, Void.class));
    }

    /** A user info request sent with the given token type and token, for a connection. */
    public AuthorizedRequest a(String tokenType, String token, String connection) {
        return new AuthorizedRequest(tokenType + " " + token, connection);
    }

    /** Built by a(tokenType, token, connection): b(url) sets the address, a(userId) makes the request. */
    public class AuthorizedRequest {
        private final String authorization;
        private final String connection;
        private String url;

        AuthorizedRequest(String authorization, String connection) {
            this.authorization = authorization;
            this.connection = connection;
        }

        public AuthorizedRequest b(String url) {
            this.url = url;
            return this;
        }

        public e<com.auth0.android.f.a_2, b> a(String userId) {
            String target = url + "?connection=" + encode(connection) + "&user_id=" + encode(userId);
            return new e<>(() -> call("GET", target, authorization, null, com.auth0.android.f.a_2.class));
        }
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static <T> T call(String method, String url, String authorization, Map<String, String> body, Class<T> type)
            throws b {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new b("Auth0 request " + method + " " + url + " failed with HTTP " + status + ": "
                        + read(connection.getErrorStream()), null);
            }
            String text = read(connection.getInputStream());
            return type == Void.class || text.isEmpty() ? null : GSON.fromJson(text, type);
        } catch (IOException | RuntimeException e) {
            throw new b("Auth0 request " + method + " " + url + " failed: " + e, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            stream.transferTo(buffer);
            return buffer.toString(StandardCharsets.UTF_8);
        }
    }
}
