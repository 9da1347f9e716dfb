package com.auth0.android.c;

/**
 * Stand-in for the Auth0 request callback: a(error) on failure, a(result) on success.
 */
public interface a_2<T, U extends Exception> {
    void a(U error);

    void a(T result);
}
