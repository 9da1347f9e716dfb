package com.google.firebase.iid;

/**
 * Stand-in for the push instance id result: the push token.
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
