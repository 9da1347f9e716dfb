package net.dalsalix.mc.async;

import net.dalsalix.mc.util.ThrowingRunnable;

/**
 * Holds a cancellation token that may be used for operations that should not be cancelled.
 *
 */
public class NoCancellation {
    /**
     * Cancellation token shall be used when no cancellation is needed.
     */
    public static CancellationToken token = new CancellationToken() {
        // Every call returns this one shared registration and callbacks are never stored, since
        // this token is never cancelled. Closing it has no effect.
        private final Registration registration = () -> doNothing();

        @SuppressWarnings("EmptyMethod")
        private static void doNothing() {
        }

        @Override
        public Registration register(ThrowingRunnable<? extends RuntimeException> callback) {
            return registration;
        }

        @Override
        public Registration register(ThrowingRunnable<? extends RuntimeException> callback, boolean synchronousExecution) {
            return registration;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void throwIfCancelled() {
        }
    };
}
