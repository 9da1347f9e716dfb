package com.auth0.android.e;

import com.auth0.android.c.a_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for an Auth0 request: a(callback) runs the call on a background thread and reports to
 * the callback.
 */
public class e<T, U extends Exception> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "auth0-request");
        thread.setDaemon(true);
        return thread;
    });

    public interface Call<T, U extends Exception> {
        T run() throws U;
    }

    private final Call<T, U> call;

    public e(Call<T, U> call) {
        this.call = call;
    }

    @SuppressWarnings("unchecked")
    public void a(final a_2<T, U> callback) {
        EXECUTOR.execute(() -> {
            T result;
            try {
                result = call.run();
            } catch (Exception error) {
                callback.a((U) error);
                return;
            }
            callback.a(result);
        });
    }
}
