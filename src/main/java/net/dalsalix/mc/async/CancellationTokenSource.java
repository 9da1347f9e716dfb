/*
 * Lets one side cancel and another side observe it. cancel() sets the token's flag once under a
 * lock, takes out all registered callbacks, and runs them after leaving the lock. A callback
 * registered after cancellation runs at once on the registering thread. Each pending callback
 * stores either a scheduler or null; null means it runs inline on the cancelling thread, and so
 * does a callback whose scheduler refuses it.
 */
package net.dalsalix.mc.async;

import net.dalsalix.mc.util.ThrowingRunnable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Provides a cancellation token and the means to cancel it, which invokes the callbacks registered on the token
 * (see {@link CancellationToken#register}).
 *
 */
public class CancellationTokenSource {
    /**
     * Returned for registrations made after cancellation, when there is no map entry to remove.
     */
    private static final Registration noOp = () -> doNothing();
    private final CancellationTokenImpl token;

    public CancellationTokenSource() {
        this(false);
    }

    public CancellationTokenSource(boolean alreadyCancelled) {
        token = new CancellationTokenImpl(alreadyCancelled);
    }

    private static void doNothing() {
    }

    /**
     * Marks the returned token as cancelled and invokes listed callbacks
     */
    public void cancel() {
        token.cancel();
    }

    /**
     * @return returns the token related to this source.
     */
    public CancellationToken getToken() {
        return token;
    }

    /**
     * Implements the logic for registering callbacks that will be executed for cancellations. Manages scheduler and
     * synchronous execution
     */
    private static class CancellationTokenImpl implements CancellationToken {
        private final Object lock = new Object();
        /**
         * Volatile so isCancelled can read it without the lock; writes happen only under the lock.
         */
        private volatile boolean cancelled;
        /**
         * Created on the first registration and set back to null by cancel. Being a LinkedHashMap,
         * it keeps callbacks in registration order, which is the order cancel dispatches them.
         */
        private Map<ThrowingRunnable<? extends RuntimeException>, Scheduler> registrations = null;

        public CancellationTokenImpl(boolean cancelled) {
            this.cancelled = cancelled;
        }

        private static void runCallback(ThrowingRunnable<? extends RuntimeException> callback) {
            callback.invoke();
        }

        private void cancel() {
            Map<ThrowingRunnable<? extends RuntimeException>, Scheduler> r;
            synchronized (lock) {
                // A second cancel finds the flag already set and returns, so callbacks run at most
                // once.
                if (cancelled) return;
                cancelled = true;
                r = registrations;
                // The map is detached inside the lock and walked outside it, so callbacks run
                // without the lock held, and any register or unregister they make does not touch
                // the map being iterated.
                registrations = null;
            }
            if (r == null) return;
            for (Map.Entry<ThrowingRunnable<? extends RuntimeException>, Scheduler> e : r.entrySet()) {
                final Scheduler s = e.getValue();
                final ThrowingRunnable<? extends RuntimeException> cb = e.getKey();
                if (s == null) {
                    cb.invoke();
                } else if (!s.schedule(() -> runCallback(cb))) {
                    cb.invoke();
                }
            }
        }

        private void unregister(ThrowingRunnable callback) {
            synchronized (lock) {
                // After cancellation the map is gone and the callbacks have been handed off, so
                // closing a registration then has no effect.
                if (cancelled) return;
                if (registrations != null) {
                    registrations.remove(callback);
                }
            }
        }

        @Override
        public Registration register(ThrowingRunnable<? extends RuntimeException> callback) {
            return register(callback, true);
        }

        @Override
        public Registration register(ThrowingRunnable<? extends RuntimeException> callback, boolean synchronousExecution) {
            if (callback == null) throw new IllegalArgumentException();
            // True captures the default scheduler at registration time; false stores null, which
            // cancel treats as run directly on the cancelling thread.
            final Scheduler scheduler = synchronousExecution ? Schedulers.defaultScheduler() : null;
            final boolean wasCancelled;
            synchronized (lock) {
                wasCancelled = cancelled;
                if (!wasCancelled) {
                    if (registrations == null) {
                        registrations = new LinkedHashMap<>(2);
                    } else if (registrations.containsKey(callback)) {
                        throw new IllegalStateException();
                    }
                    registrations.put(callback, scheduler);
                }
            }
            if (wasCancelled) {
                // Already cancelled: the callback runs here on the caller's thread, not through
                // any scheduler.
                callback.invoke();
                return noOp;
            }
            final CancellationTokenImpl self = this;
            return () -> self.unregister(callback);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void throwIfCancelled() {
            if (isCancelled()) throw new CancellationException();
        }
    }
}
