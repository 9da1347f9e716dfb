package net.dalsalix.mc.async;

import net.dalsalix.mc.util.Log2;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

//----------------------------------------------------------------------------------------------------------------------

/**
 * Provides scheduler implementations that run the scheduled operations via a given <code>Executor</code>. While an
 * operation runs, the executing scheduler is registered as the current thread's scheduler.
 *
 */
public class ThreadLocalSchedulerProvider {

    private final ThreadLocal<Scheduler> currentScheduler = new ThreadLocal<>();
    private SchedulerFactory wrapper;

    private static final String tag = "y";

    /** Timer shared between created schedulers for delayed operations. */
    private static final Timer timer = new Timer("ThreadLocalAsyncSchedulerProvider");

    /**
     * Adapts an executor so that a rejection is logged and reported as false instead of being
     * thrown.
     */
    private static Scheduler fromExecutor(final Executor executor) {
        return new Scheduler() {
            @Override
            public boolean schedule(Runnable r) {
                try {
                    executor.execute(r);
                    return true;
                } catch (RejectedExecutionException e) {
                    Log2.warn(tag, "Couldn't schedule operation.", e);
                    return false;
                }
            }

            @Override
            public boolean scheduleDelayed(final Runnable r, long delayMillis) {
                // Non-positive delays skip the timer and schedule at once.
                if (delayMillis <= 0) return schedule(r);
                // All schedulers share one Timer thread, so work done when a timer fires delays
                // the other timers. Returning true only means the timer accepted the task, and a
                // later rejection by the executor is just logged.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        schedule(r);
                    }
                }, delayMillis);
                return true;
            }
        };
    }

    /**
     * @return this method will return the scheduler associated with the currently running thread. Callers must be aware that caching this scheduler for use in
     *         other threads
     * will possibly lead to calls being executed in the wrong context (thread). However, the scheduler can be cached for use from within the same (thread)
     * context.
     * In case of no scheduler is currently associated with that thread, this method will return null.
     */
    public Scheduler current() {
        return currentScheduler.get();
    }

    /**
     * @param executor the executor to wrap and define the callback operation of the returned scheduler by simply submitting the scheduled functions.
     * @return a scheduler that sets itself up as the current thread's scheduler while executing the scheduled operations and restores
     *         the previous one afterwards.
     */
    public Scheduler forExecutor(final Executor executor) {
        Scheduler dispatcher = fromExecutor(executor);
        // When a wrapper factory is set, the dispatcher is wrapped and named after the executor's
        // toString.
        final Scheduler scheduler = wrapper != null ? wrapper.named(dispatcher, executor.toString()) : dispatcher;

        return new Scheduler() {
            private void runDelayed(Runnable r) {
                Scheduler s = currentScheduler.get();
                try {
                    // While r runs, this outer scheduler rather than the raw dispatcher is
                    // current. Work scheduled through current() therefore gets the same wrapping.
                    // The previous value is restored afterwards, also on exceptions, so nested
                    // runs unwind correctly.
                    currentScheduler.set(this);
                    r.run();
                } finally {
                    currentScheduler.set(s);
                }
            }

            private void runImmediate(Runnable r) {
                Scheduler s = currentScheduler.get();
                try {
                    currentScheduler.set(this);
                    r.run();
                } finally {
                    currentScheduler.set(s);
                }
            }

            @Override
            public boolean schedule(Runnable r) {
                final Scheduler self = this;
                // The current-scheduler setup happens on the executor's thread, not the caller's.
                return scheduler.schedule(() -> runImmediate(r));
            }

            @Override
            public boolean scheduleDelayed(Runnable r, final long delayMillis) {
                final Scheduler self = this;
                return scheduler.scheduleDelayed(() -> runImmediate(r), delayMillis);
            }
        };
    }
}
//----------------------------------------------------------------------------------------------------------------------
