package net.dalsalix.mc.model.auth0;

/**
 * Stored sign-in data of the password sign-in service; kept as JSON in its own store.
 */
public class Auth0Data {
    private String refreshToken;

    public Auth0Data(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
