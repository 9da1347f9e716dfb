package net.dalsalix.testing;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import net.dalsalix.mc.async.Promise;

/** Waits for a promise, or a condition, while running the main looper, for up to ten seconds. */
public final class Await {
    private Await() {}

    public static <T> T await(Promise<T> promise) throws Exception {
        for (int i = 0; i < 2000 && promise.getOutcome() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return promise.getOutcome().get();
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }
}
