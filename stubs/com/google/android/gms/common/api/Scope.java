package com.google.android.gms.common.api;

/**
 * Stand-in for a Play services OAuth scope: the scope string.
 */
public class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
