package net.dalsalix.mc.async;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates and controls a {@link net.dalsalix.mc.async.Promise}, whose outcome is set through this completion source.
 * Callbacks registered on the promise are dispatched on the scheduler given to this completion source.
 *
 * @param <T> type of the result that must be provided on completion.
 */
public class TaskCompletionSource<T> {
    /**
     * This pending promise is also the promise handed out by getTask.
     */
    private final PendingPromise<T> source;

    public TaskCompletionSource() {
        this(Schedulers.defaultScheduler());
    }

    public TaskCompletionSource(Scheduler scheduler) {
        source = new PendingPromise<>(scheduler);
    }

    private boolean fail(Exception result, boolean throwIfAlreadyCompleted) {
        // The failure result is built while the call state captured at construction is restored.
        // The caller's scope is put back afterwards, even if building throws.
        net.dalsalix.mc.async.Async.Scope2 s = net.dalsalix.mc.async.Async.restoreState(source.scope);
        final Result r;
        try {
            r = net.dalsalix.mc.async.Async.failedResult(result);
        } finally {
            net.dalsalix.mc.async.Async.restoreScope(s);
        }
        return trySetOutcome(r, throwIfAlreadyCompleted);
    }

    private boolean complete(T result, boolean throwIfAlreadyCompleted) {
        return trySetOutcome(net.dalsalix.mc.async.Async.valueResult(result), throwIfAlreadyCompleted);
    }

    /**
     * @return the task connected to this completion source. It is tied to the source, so the return value will not be
     *         null.
     */
    public Promise<T> getTask() {
        return source;
    }

    //----------------------------------------------------------------------------------------------------------------------

    /**
     * Completes the task held by this completion source by setting the task into failed state (with given exception).
     * When this operation shall not throw in error cases and return a default value in these times instead (for
     * example
     * <tt>false</tt>, <tt>null</tt>, -1), see {@link #tryFail(Exception)}.
     */
    public void setException(Exception result) {
        fail(result, true);
    }

    /**
     * Completes the task held by this completion source by setting the task into success state (with includes
     * supplying the task's result value). When this operation shall not throw in error cases and return a default
     * value
     * in these times instead (for example <tt>false</tt>, <tt>null</tt>, -1), see {@link #tryComplete(Object)}.
     */
    @SuppressWarnings("unused")
    public void setResult(T result) {
        complete(result, true);
    }

    /**
     * Completes the task held by this completion source by setting its terminal outcome to that provided result.
     */
    @SuppressWarnings("unused")
    public void setOutcome(Result<? extends T> result) {
        trySetOutcome(result, true);
    }

    /**
     * Completes the task held by this completion source by setting its terminal outcome to that provided result. When
     * the task is already completed, throws an {@link IllegalStateException} if the parameter indicates so.
     */
    public boolean trySetOutcome(Result<? extends T> result, boolean throwIfAlreadyCompleted) {
        // The first outcome always wins. A later call either throws IllegalStateException or
        // returns false, depending on the flag.
        if (!source.getOrThrow(result)) {
            if (throwIfAlreadyCompleted) throw new IllegalStateException();
            return false;
        }
        return true;
    }

    /**
     * @return true if the task held by this completion source has already been completed,
     *         see {@link #setResult} and {@link #setException}.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isCompleted() {
        return source.result != null;
    }

    /**
     * Completes the task associated with this completion source to that failure state specified by parameter.
     *
     * @param result failure information
     * @return true if the task has been completed with the provided failure; otherwise, false (the task was already completed).
     */
    public boolean tryFail(Exception result) {
        return fail(result, false);
    }

    /**
     * Completes the task associated with this completion source to that success state specified by parameter.
     *
     * @param result result to be set for the task
     * @return true if the task has been completed with the provided result; otherwise, false (the task was already completed).
     */
    public boolean tryComplete(T result) {
        return complete(result, false);
    }

    /**
     * Completes the task associated with this completion source to that terminated state specified by parameter
     *
     * @param result terminated state (result) of the task
     * @return true if the task has been completed;  otherwise, false, (the task was already in completed state).
     */
    public boolean tryCompleteOutcome(Result<? extends T> result) {
        // Never throws for an already completed task, but a null outcome still throws
        // IllegalArgumentException.
        return source.getOrThrow(result);
    }

    //----------------------------------------------------------------------------------------------------------------------
    // Status and handling
    //----------------------------------------------------------------------------------------------------------------------

    /**
     * @return the async stack of the call state captured when this completion source was created.
     */
    @SuppressWarnings("WeakerAccess")
    public AsyncStack getState() {
        return source.scope.stack();
    }

    //----------------------------------------------------------------------------------------------------------------------

    private static class PendingPromise<T> extends AbstractPromise<T> {
        private final Object lock = new Object();
        private final Async.CallState scope;
        private final Scheduler scheduler;
        /**
         * The first listener is kept in continuation to avoid allocating a list, and later ones go
         * to continuations. Both are dispatched in registration order and cleared once the outcome
         * is set.
         */
        private List<ResultListener<? super T>> continuations = null;
        private ResultListener<? super T> continuation = null;
        private volatile Result<? extends T> result = null;

        //----------------------------------------------------------------------------------------------------------------------

        public PendingPromise(Scheduler scheduler) {
            // The creating call state is captured here. It is restored whenever callbacks run or
            // failures are built.
            scope = Async.captureStack(1);
            // A null scheduler is rejected up front, so dispatch never has to check for it.
            if (scheduler == null) throw new RuntimeException();
            this.scheduler = scheduler;
        }

        //----------------------------------------------------------------------------------------------------------------------

        private void enqueue(ResultListener<? super T> callback) {
            boolean dispatch;
            synchronized (lock) {
                // A listener added after completion is dispatched at once, outside the lock.
                // Otherwise it is queued for getOrThrow.
                dispatch = result != null;
                if (!dispatch) {
                    if (continuation == null) {
                        continuation = callback;
                    } else {
                        if (continuations == null) continuations = new ArrayList<>();
                        continuations.add(callback);
                    }
                }
            }
            if (dispatch) {
                dispatch(callback);
            }
        }

        //----------------------------------------------------------------------------------------------------------------------

        private boolean getOrThrow(Result<? extends T> result) {
            // Null is rejected because a null result is what marks the promise as not completed.
            if (result == null) throw new IllegalArgumentException();
            synchronized (lock) {
                // Only the first outcome is kept. Later calls return false without touching
                // listeners.
                if (this.result != null) return false;
                this.result = result;
            }

            // Listeners are dispatched only after the lock is left, so no callback starts while it
            // is held. Each goes through the scheduler rather than running on the completing
            // thread, unless the scheduler refuses it.
            final ResultListener<? super T> c = this.continuation;
            if (c != null) {
                dispatch(c);
                continuation = null;
            }

            final List<ResultListener<? super T>> cc = this.continuations;
            if (cc != null) {
                for (ResultListener<? super T> u : cc) {
                    dispatch(u);
                }
                continuations = null;
            }

            return true;
        }

        private void dispatch(final ResultListener<? super T> callback) {
            final PendingPromise<T> self = this;
            if (!scheduler.schedule(() -> self.invokeCallback(callback))) self.invokeCallback(callback);
        }

        private void invokeCallback(ResultListener callback) {
            // Each callback runs with the captured creation state restored. The previous scope is
            // restored afterwards, even if the callback throws.
            Async.Scope2 c = Async.restoreState(scope);
            try {
                callback.onResult(result);
            } finally {
                Async.restoreScope(c);
            }
        }

        //----------------------------------------------------------------------------------------------------------------------

        @Override
        public void addCallback(ResultListener<? super T> callback) {
            enqueue(callback);
        }

        @Override
        public Result<? extends T> getOutcome() {
            return result;
        }
    }
}
