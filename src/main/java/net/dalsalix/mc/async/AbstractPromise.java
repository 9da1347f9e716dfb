/*
 * Builds the promise combinators on top of one abstract hook, addCallback, which hands a settled
 * Result to a callback. handleCompose is the core: it creates a TaskCompletionSource, waits for
 * this promise to settle, runs a selector on the Result and lets the source adopt the outcome of
 * the promise the selector returns. handle, then, thenCompose, recover, recoverCompose, thenRun,
 * fromValue, toVoid and fromOutcome all route through it, so an exception thrown by a user
 * function becomes a failed promise. withCancellation's race path and finallyDo settle their own
 * TaskCompletionSource directly.
 */
package net.dalsalix.mc.async;

import java.util.concurrent.CancellationException;

import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Supplier;
import net.dalsalix.mc.util.ThrowingRunnable;

public abstract class AbstractPromise<T> implements Promise<T> {

    @Override
    public <TConvert> Promise<TConvert> fromValue(TConvert t) {
        // The value is discarded, but a failure still propagates because then calls t.get() first,
        // which rethrows it.
        return then(t2 -> t);
    }

    @Override
    public Promise<Void> toVoid() {
        // A success becomes a null Void; a failure propagates unchanged.
        return then(t -> null);
    }

    @Override
    public <TConvert> Promise<TConvert> fromOutcome(Result<? extends TConvert> other) {
        // other replaces only a successful value; if this promise failed, thenCompose returns that
        // failure before Async.fromResult is reached.
        return thenCompose(t -> Async.fromResult(other));
    }

    @Override
    public Promise<T> withCancellation(CancellationToken cancellationToken, boolean throwIfCanceled) {
        // In this path the token is checked only after this promise settles: a failure from
        // t.get() wins, and a success followed by cancellation becomes whatever throwIfCancelled
        // throws.
        if (!throwIfCanceled) {
            return handle(t -> {
                T result = t.get();
                cancellationToken.throwIfCancelled();
                return result;
            });
        } else {
            // In this path this promise races the token: the cancel callback fails the source with
            // CancellationException, and both paths use the try variants because either may reach
            // the source first.
            TaskCompletionSource<T> tcs = new TaskCompletionSource<T>();
            Async.withCancel(this, cancellationToken,
                (fstPromise) -> tcs.tryFail(new CancellationException()))
                .addCallback(result -> tcs.tryCompleteOutcome(result));
            return tcs.getTask();
        }
    }

    @Override
    public Promise<T> finallyDo(ThrowingRunnable<? extends Exception> runnable) {
        TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        // The runnable runs after success or failure. If it throws, its exception replaces the
        // outcome; otherwise the original Result passes through unchanged.
        this.addCallback(t -> {
            try {
                runnable.invoke();
            } catch (Exception ex) {
                tcs.setException(ex);
                return;
            }
            tcs.setOutcome(t);
        });
        return tcs.getTask();
    }

    @Override
    public Promise<T> thenRun(Supplier<Promise<Void>, ? extends Exception> action) {
        // The action runs on both success and failure. fromOutcome then restores the original
        // outcome once the action's promise succeeds, and a failing action fails the chain.
        return handleCompose(tOutcome -> action.invoke().fromOutcome(tOutcome));
    }

    @Override
    public <U> Promise<U> then(Function<? super T, U, ? extends Exception> func) {
        // t.get() rethrows a failure, which handle turns into a failed promise, so func sees only
        // successful values.
        return this.handle(t -> func.invoke(t.get()));
    }

    @Override
    public <U> Promise<U> handle(Function<Result<? extends T>, U, ?
        extends Exception> func) {
        // The function's value or exception is wrapped in a completed or failed promise, because
        // handleCompose needs a promise.
        return this.handleCompose(t -> {
            U val;
            try {
                val = func.invoke(t);
            } catch (Exception ex) {
                return Async.failed(ex);
            }
            return Async.completedWith(val);
        });
    }

    @Override
    public void await() {
        // A failed outcome is rethrown as a RuntimeException from inside the callback.
        this.addCallback(t -> {
            try {
                t.get();
            } catch (AsyncException ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    @Override
    public <U> Promise<U> thenCompose(Function<? super T, Promise<U>,
        ? extends Exception> func) {
        // The first try turns a failed outcome into a failed promise so func never runs; the
        // second catches exceptions thrown by func itself.
        return this.handleCompose(t -> {
            T value;
            try {
                value = t.get();
            } catch (Exception ex) {
                return Async.failed(ex);
            }
            try {
                return func.invoke(value);
            } catch (Exception ex) {
                return Async.failed(ex);
            }
        });
    }

    @Override
    public <U> Promise<U> handleCompose(Function<Result<? extends T>,
        Promise<U>, ? extends Exception> selector) {
        // If the selector throws, the source fails with that exception; otherwise it takes
        // whatever outcome the returned promise later settles with.
        TaskCompletionSource<U> tcs = new TaskCompletionSource<>();
        this.addCallback(
            t -> {
                Promise<U> next;
                try {
                    next = selector.invoke(t);
                } catch (Exception ex) {
                    tcs.setException(ex);
                    return;
                }
                next.addCallback(v -> tcs.setOutcome(v));
            }
        );
        return tcs.getTask();
    }

    @Override
    public Promise<T> recover(Function<Exception, T, ?
        extends Exception> recover) {
        // A success skips recover. On failure, recover's return value becomes a success and its
        // own exception becomes the new failure.
        return this.recoverCompose(ex -> {
            try {
                return Async.completedWith(recover.invoke(ex));
            } catch (Exception ex2) {
                return Async.failed(ex2);
            }
        });
    }

    @Override
    public Promise<T> recoverCompose(Function<Exception,
        Promise<T>, RuntimeException> recover) {
        // t.get() either gives the value, wrapped as completed, or throws into the catch, where
        // recover picks the replacement promise; a RuntimeException from recover reaches
        // handleCompose, which fails the chain with it.
        return this.handleCompose(t -> {
            try {
                return Async.completedWith(t.get());
            } catch (Exception ex) {
                return recover.invoke(ex);
            }
        });
    }
}
