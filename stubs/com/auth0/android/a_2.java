package com.auth0.android;

/**
 * Stand-in for the Auth0 account (client id and domain). The domain may carry an http:// or
 * https:// scheme; without one https:// is used.
 */
public class a_2 {
    private final String clientId;
    private final String domain;
    private boolean option;

    public a_2(String clientId, String domain) {
        this.clientId = clientId;
        this.domain = domain;
    }

    /** A client option the caller sets; the stand-in keeps it but nothing depends on it. */
    public void a(boolean enabled) {
        this.option = enabled;
    }

    public String getClientId() {
        return clientId;
    }

    /** The base URL, without a trailing slash. */
    public String getDomainUrl() {
        String url = domain.startsWith("http://") || domain.startsWith("https://") ? domain : "https://" + domain;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
