package net.dalsalix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.dalsalix.mc.async.Promise;

/** Waits for a promise while running the main looper, for up to ten seconds. */
public final class Await {
    private Await() {}

    public static <T> T await(Promise<T> promise) throws Exception {
        for (int i = 0; i < 2000 && promise.getOutcome() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return promise.getOutcome().get();
    }
}
