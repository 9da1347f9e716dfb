/*
 * Static helpers that build, combine and loop promises on top of TaskCompletionSource and
 * Scheduler. Promises made from a known Result call their listeners at once on the registering
 * thread. The runOn variants schedule work and settle a completion source from it. loopUntil runs
 * a body again and again on the default scheduler until it breaks, fails or is cancelled, and
 * repeat, forEachAsync and mapAll are built on it. captureStack, restoreState and restoreScope
 * carry the caller's Options, and when enabled its async stack, into each pass.
 */
package net.dalsalix.mc.async;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Holder;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Supplier;
import net.dalsalix.mc.util.ThrowingRunnable;

public class Async
{
	private Async()
	{
	}

	/**
	 * Always returns a CallState, but its stack is null unless the option value is TRUE. skip1
	 * counts the caller frames to hide, and the +1 also hides this method, so failedResult passes
	 * 1 to hide its own frame.
	 */
	static CallState captureStack(int skip1)
	{
		Options options = Options.getCurrent();
		AsyncStack stack = Boolean.TRUE.equals(options.getValue()) ? AsyncStack.captureAt(skip1 + 1) : null;
		return new CallState(stack, options);
	}

	/**
	 * Installs the captured options and, when they enable tracing, pushes a frame for the captured
	 * stack. It returns the previous frame and options, which must go to restoreScope afterwards,
	 * normally in a finally block, or the captured state stays on this thread.
	 */
	static Scope2 restoreState(CallState state)
	{
		Options options = Options.getCurrent();
		AsyncStack.Frame stack = Boolean.TRUE.equals(state.context().getValue()) ? AsyncStack.capture(state.stack()) : null;
		Options.setCurrent(state.context());
		return new Scope2(stack, options);
	}


	/**
	 * Resets the async frame only when the saved parent is non-null, but always puts the previous
	 * options back.
	 */
	static void restoreScope(Scope2 scope)
	{
		AsyncStack.Frame stack = scope.stack();
		if (stack != null)
			AsyncStack.restore(stack);

		Options.setCurrent(scope.context());
	}


	/**
	* Converts an exception into a result.
	*/
	static public <T> Result<T> failedResult(final Exception exception)
	{
		// Captured when the failed result is made, so every later AsyncException shows this
		// creation site rather than the caller of get.
		final CallState captured = Async.captureStack(1);
		return new Result<T>()
		{
			public T get() throws AsyncException
			{
				// Each get wraps the same exception in a new AsyncException. The rethrow helper
				// only types it as RuntimeException for the compiler.
				throw this.<RuntimeException>rethrow(new AsyncException(exception, captured == null ? null : captured.stack()));
			}

			// Throws the checked exception without declaring it.
			@SuppressWarnings("unchecked")
			private <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E
			{
				throw (E) thrown;
			}
		};
	}

	/**
	* Wraps a value as a result.
	*/
	static public <T> Result<T> valueResult(final T value)
	{
		return new Result<T>()
		{
			public T get() { return value; }
		};
	}

	/**
	* Creates a promise from a result.
	*/
	static public <T> Promise<T> fromResult(Result<? extends T> result)
	{
	    // getOutcome must stay non-null, because withCancel reads a non-null outcome as an already
	    // completed promise.
	    if (result == null)
	        throw new IllegalArgumentException();

	    return new AbstractPromise<T>()
	    {
	        @Override
	        public void addCallback(ResultListener<? super T> listener)
	        {
	            // The result is already known, so the listener runs before addCallback returns, on
	            // the registering thread.
	            listener.onResult(m_result);
	        }

	        @Override
	        public Result<? extends T> getOutcome()
	        {
	            return m_result;
	        }

	        private Result<? extends T> m_result = result;
	    };
	}


	static public Promise<Void> completed()
	{
	    return Async.completedWith((Void)null);
	}

	static public <T> Promise<T> completedWith(final T value)
	{
	    return fromResult(Async.<T>valueResult(value));
	}

	static public <Void> Promise<Void> fromRunnable(final ThrowingRunnable<? extends Exception> body)
	{
	    if (body == null)
	        throw new NullPointerException();

	    // body runs synchronously on the calling thread. Any Exception becomes a failed promise;
	    // Errors propagate to the caller.
	    try
	    {
	        body.invoke();
	    }
	    catch (Exception exception) {
	        return failed(exception);
	    }

	    return completedWith((Void)null);
	}

	static public <T> Promise<T> tryCall(Supplier<T, ? extends Exception> body)
	{
	    if (body == null)
	        throw new NullPointerException();

	    T result;
	    try
	    {
	        result = body.invoke();
	    }
	    catch (Exception e) {
	        return failed(e);
	    }

	    return completedWith(result);
    }

	static public <T> Promise<T> runOnDefault(Scheduler target, Supplier<Promise<T>, RuntimeException> task)
	{
	    return runOn(target, Schedulers.defaultScheduler(), task);
	}

	static public <T> Promise<T> runOn(Scheduler target, final Supplier<T, ? extends Exception> task)
	{
	    final TaskCompletionSource<T> tcs = new TaskCompletionSource<T>();
	    boolean scheduled = target.schedule(new Runnable() {
	            public void run()
	            {
	                completeOrFail(task, tcs);
	            }
	        });

	    // A false from schedule is treated as the task never running, so the promise is failed
	    // here instead of staying pending forever.
	    if (!scheduled)
	    {
	        Log2.debug("Async", "Couldn't enqueue async task. Failed task: " + tcs.getState());
	        tcs.setException(new RejectedExecutionException());
	    }

	    return tcs.getTask();
	}

	static public <T> Promise<T> runOn(
	    Scheduler target, Scheduler callbackScheduler,
	    final Supplier<Promise<T>, RuntimeException> task)
	{
	    final TaskCompletionSource<T> tcs = new TaskCompletionSource<T>(callbackScheduler);
	    boolean scheduled = target.schedule(new Runnable() {
	            public void run()
	            {
	                completeFrom(task, tcs);
	            }
	        });

	    // Unlike the other overload, a refusal fails with a plain RuntimeException and logs
	    // nothing.
	    if (!scheduled)
	        tcs.setException(new RuntimeException("Couldn't schedule operation."));

	    return tcs.getTask();
	}

	static public Promise<Void> loopUntilDefault(final boolean result)
	{
	    // completed() calls listeners inside addCallback, so a listener added to this promise runs
	    // while the option value is set to result.
	    return Async.withContext(completed(), new Options.Builder().setValue(result).build());
	}

	/**
	* Returns a promise that registers its callbacks while the given options are merged into the current ones.
	*/
	static public Promise<Void> withContext(final Promise<Void> task, final Options options)
	{
	    return new AbstractPromise<Void>()
	    {
	        @Override
	        public Result<? extends Void> getOutcome()
	        {
	            return task.getOutcome();
	        }

	        @Override
	        public void addCallback(ResultListener<? super Void> listener)
	        {
	            // The merged options hold only while task.addCallback runs. The finally block
	            // restores the old ones even if registration throws.
	            Options previous = Options.getCurrent();
	            try
	            {
	                Options.setCurrent(previous.merge(options));
	                task.addCallback(listener);
	            } finally
	            {
	                Options.setCurrent(previous);
	            }
	        }
	    };
	}

	static public Promise<Void> loopUntil(final Supplier<Promise<LoopControl>, RuntimeException> body, CancellationToken cancellationToken)
	{
	    final Scheduler target = Schedulers.defaultScheduler();
	    final TaskCompletionSource<Void> tcs = new TaskCompletionSource<Void>();
	    final CancellationToken ct = cancellationToken;
	    // The caller's stack and options, restored around every body call so that later passes on
	    // scheduler threads still see them.
	    final CallState callState = Async.captureStack(0);

	    Runnable c = new Runnable()
	    {
            public void run()
	        {
                Scope2 scope = Async.restoreState(callState);
                Promise<LoopControl> promise;
                // restoreScope runs in finally so a throwing body cannot leave the captured state
                // on this thread.
                try {
                    promise = body.invoke();
                } finally {
                    Async.restoreScope(scope);
                }

                // A null promise ends the loop successfully, just like Break.
                if (promise == null) {
                    tcs.setResult((Void)null);
                    return;
                }
                promise.addCallback(new ResultListener<LoopControl>()
                {
                    public void onResult(Result<? extends LoopControl> future)
                    {
                        step(tcs, ct, target, future);
                    }
                });
            }

            private void step(
                TaskCompletionSource<Void> tcs,
                CancellationToken ct,
                Scheduler target,
                Result<? extends LoopControl> future)
            {
                LoopControl result;
                try {
                    result = future.get();
                }
                catch (Exception e) {
                    tcs.setException(e);
                    return;
                }

                // null and Continue both mean go on; any other value, such as Break, completes the
                // loop.
                if (result == null || result == LoopControl.Continue) {
                    // A null token never cancels. Cancellation is checked only between passes, so
                    // a running pass is not interrupted.
                    if (ct == null || !ct.isCancelled())
                    {
                        final Runnable self = this;
                        // Later passes run on the scheduler captured at loop start. A
                        // RuntimeException from such a pass, including one thrown by body, fails
                        // the loop through tryFail.
                        boolean scheduled = target.schedule(new Runnable()
                        {
                            public void run()
                            {
                                try {
                                    self.run();
                                } catch (RuntimeException e) {
                                    tcs.tryFail(e);
                                }
                            }
                        });
                        if (!scheduled)
                            tcs.setException(new RejectedExecutionException());
                    }
                    else
                        tcs.setException(new CancellationException());
                } else
                {
                    tcs.setResult((Void)null);
                }
            }
        };

	    // The first pass runs synchronously, so a RuntimeException from body here propagates out
	    // of loopUntil instead of failing the promise.
	    c.run();

	    return tcs.getTask();
	}


	static public Promise<Void> fromCallableDefault(Supplier<Promise<LoopControl>, RuntimeException> body)
	{
	    return loopUntil(body, NoCancellation.token);
	}


	static public <T> Promise<T> fromCallable(Supplier<T, ? extends Exception> body)
	{
	    return runOn(EXECUTOR, body);
	}


	static public <T> Promise<T> invokeDirect(Supplier<Promise<T>, RuntimeException> body)
	{
	    return body.invoke();
	}

	/**
	* Awaits all the specified promises and returns their values.
	*/
	static public <T> Promise<List<T>> allOf(List<? extends Promise<? extends T>> tasks)
	{
	    // allResults never fails by itself. The mapping step calls get in input order, so the
	    // first failed input throws from the mapping, and the values keep input order.
	    return Async.<T>allResults(tasks).<List<T>>then(new Function<List<Result<? extends T>>, List<T>, RuntimeException>()
	    {
	        public List<T> invoke(List<Result<? extends T>> results)
	        {
	            return Async.resultValues(results);
	        }
	    });
	}

	static public <T> Promise<List<T>> allOf(Promise<? extends T> task0, Promise<? extends T> task1)
	{
	    List<Promise<? extends T>> tasks = new ArrayList<Promise<? extends T>>();
	    tasks.add(task0);
	    tasks.add(task1);
	    return allOf(tasks);
	}

	/**
	* Awaits all the specified promises and returns their results.
	*/
	static public <T> Promise<List<Result<? extends T>>> allResults(final List<? extends Promise<? extends T>> tasks)
	{
	    // Without this check an empty list would never complete, because no callback would ever
	    // reach expectedCount.
	    if (tasks.size() == 0)
	        return Async.<List<Result<? extends T>>>completedWith(Collections.<Result<? extends T>>emptyList());

	    final TaskCompletionSource<List<Result<? extends T>>> tcs = new TaskCompletionSource<List<Result<? extends T>>>();
	    // Keyed by input index, so values() comes out in input order. For example, if tasks a, b,
	    // c finish in the order c, a, b, the keys go {2}, then {0,2}, then {0,1,2}, and the list
	    // is [a, b, c].
	    final Map<Integer, Result<? extends T>> results = new TreeMap<Integer, Result<? extends T>>();
	    final int expectedCount = tasks.size();

	    for (int index = 0; index < expectedCount; index++)
	    {
	        final int index_ = index;
	        Promise<? extends T> task = tasks.get(index);
	        task.addCallback(new ResultListener<T>()
	        {
                public void onResult(Result<? extends T> result)
                {
                    boolean completed;
                    // Callbacks may arrive on different threads, so the insert and the count check
                    // share one lock. A repeated result for the same index replaces the old entry
                    // without raising the count.
                    synchronized (results)
                    {
                        results.put(index_, result);
                        completed = results.size() >= expectedCount;
                    }

                    if (completed)
                    {
                        tcs.setResult(new ArrayList<Result<? extends T>>(results.values()));
                    }
                }
            });
	    }

	    return tcs.getTask();
	}

	static public <T> Promise<List<Result<? extends T>>> allResults(Promise<? extends T> task0, Promise<? extends T> task1)
	{
	    List<Promise<? extends T>> tasks = new ArrayList<Promise<? extends T>>();
	    tasks.add(task0);
	    tasks.add(task1);
	    return allResults(tasks);
	}


	static public Promise<Void> repeat(final int count, final Function<Integer, Promise<LoopControl>, ? extends RuntimeException> task)
	{
	    final Holder<Integer> index = new Holder<Integer>(0);
	    // A count of 0 finishes without calling task. A negative count still calls task once with
	    // 0, because countUntil then sees 1 >= count.
	    if (count == 0)
	        return completed();

	    return fromCallableDefault(new Supplier<Promise<LoopControl>, RuntimeException>()
	    {
	        public Promise<LoopControl> invoke()
	        {
	            return repeatStep(task, index, count);
	        }
	    });
	}

	/**
	* Awaits the specified timespan asynchronously, then returns.
	*/
	static public Promise<Void> delay(long delayMillis)
	{
	    return delay(delayMillis, null);
	}

	/**
	* Awaits the specified timespan asynchronously, then returns.
	*/
	static public Promise<Void> delay(long delayMillis, CancellationToken ct)
	{
	    final TaskCompletionSource<Void> completionSource = new TaskCompletionSource<Void>();
	    // The timer and the token can each be the one to settle the promise, which is why
	    // completeEmpty and cancelWith use the try variants.
	    boolean scheduled = Schedulers.defaultScheduler().scheduleDelayed(new Runnable() {
	            public void run()
	            {
	                completeEmpty(completionSource);
	            }
	        }, delayMillis);

	    // If the timer is refused, the promise fails and no cancellation hook is registered.
	    if (!scheduled)
	    {
	        completionSource.tryFail(new RejectedExecutionException());
	        return completionSource.getTask();
	    }

	    return withCancel(
	        completionSource.getTask(), ct,
	        new Callback<Promise<Void>, RuntimeException>()
	        {
	            public void invoke(Promise<Void> state)
	            {
	                cancelWith(completionSource, state);
	            }
	        });
	}


	static public <T> Promise<T> failed(Exception exception)
	{
	    if (exception == null)
	        throw new IllegalArgumentException();

	    return fromResult(Async.<T>failedResult(exception));
	}

	static public <T> Promise<T> withCancel(
	    final Promise<T> task, CancellationToken ct,
	    final Callback<Promise<T>, ? extends RuntimeException> onCancel)
	{
	    if (ct == null || ct == NoCancellation.token)
	        return task;

	    // Already completed promises are returned as they are.
	    if (task.getOutcome() != null)
	        return task;

	    // On cancellation, onCancel receives the original task. A null onCancel is allowed and is
	    // skipped by invokeIfSet.
	    final Registration cremoval = ct.register(new ThrowingRunnable<RuntimeException>()
	    {
	        public void invoke()
	        {
	            invokeIfSet(onCancel, task);
	        }
	    });

	    // The registration is closed once the task settles either way. The caller gets the
	    // finallyDo promise, not task itself.
	    return task.finallyDo(new ThrowingRunnable<RuntimeException>()
	    {
	        public void invoke()
	        {
	            closeQuietly(cremoval);
	        }
	    });
	}

	static public <TIn, TOut> Promise<List<TOut>> mapAll(
	    Iterable<? extends TIn> enumerable,
	    final Function<TIn, Promise<TOut>, ? extends RuntimeException> mapper)
	{
	    // Presized when the size is known. Items are appended in iteration order, because each
	    // loop pass starts only after the previous item's promise settles.
	    List<TOut> result = null;
	    if (enumerable instanceof Collection<?>)
	        result = new ArrayList<TOut>(((Collection<?>)enumerable).size());
	    else
	        result = new ArrayList<TOut>();

	    final List<TOut> result2 = result;
	    return forEachAsync(
	        enumerable,
	        new Function<TIn, Promise<LoopControl>, RuntimeException>()
	        {
	            public Promise<LoopControl> invoke(TIn item)
	            {
	                return mapAndCollect(mapper, result2, item);
	            }
	        }).fromValue(result);
	}

	static public <T> Promise<Void> forEachAsync(
	    Iterable<? extends T> enumerable,
	    Function<T, Promise<LoopControl>, ? extends RuntimeException> body)
	{
	    // The iterator is created at call time and advanced one item per pass. When it runs out,
	    // nextStep returns Break.
	    final Iterator<? extends T> iterator = enumerable.iterator();
	    final Function<T, Promise<LoopControl>, ? extends RuntimeException> body2 = body;
	    return fromCallableDefault(new Supplier<Promise<LoopControl>, RuntimeException>()
	    {
            public Promise<LoopControl> invoke()
	        {
                return nextStep(iterator, body2);
            }
        });
	}

	static private <T> void completeFrom(
	    Supplier<Promise<T>, RuntimeException> task,
	    TaskCompletionSource<T> tcs)
	{

	    Promise<T> future;
	    try
	    {
	        // An exception while creating the inner promise fails tcs. Otherwise forward copies
	        // that promise's eventual outcome.
	        future = task.invoke();
	    }
	    catch (Exception e) {
	        tcs.setException(e);
	        return;
	    }

	    forward(future, tcs);
	}

	static private void closeQuietly(Registration ct)
	{
	    ct.close();
	}

	static private <T> void forward(Promise<T> future, final TaskCompletionSource<T> tcs)
	{
	    future.addCallback(new ResultListener<T>()
	    {
	        public void onResult(Result<? extends T> result)
	        {
	            tcs.setOutcome(result);
	        }
	    });
	}

	static private void completeEmpty(TaskCompletionSource<Void> tcs)
	{
	    tcs.tryComplete((Void)null);
	}

	static private void cancelWith(TaskCompletionSource<?> tcs, Promise<?> task)
	{
	    tcs.tryFail(new CancellationException());
	}

	static private <T> void invokeIfSet(
	    Callback<Promise<T>, ? extends RuntimeException> callback,
	    Promise<T> task)
	{
	    if (callback != null)
	        callback.invoke(task);
	}

	/**
	 * SneakyThrows lets the checked AsyncException from get leave undeclared. The first failed
	 * result in list order stops the copy.
	 */
	@lombok.SneakyThrows
	static private <T> List<T> resultValues(List<? extends Result<? extends T>> futures)
	{
	    List<T> result = new ArrayList<T>(futures.size());
	    for (Result<? extends T> future : futures)
	        result.add(future.get());
	    return result;
	}

	static private <T> void completeOrFail(
	    Supplier<T, ? extends Exception> task,
	    TaskCompletionSource<T> tcs)
	{
	    T result;
	    try
	    {
	        result = task.invoke();
	    } catch (Exception e) {
	        tcs.setException(e);
	        return;
	    }

	    tcs.setResult(result);
	}

	static private <T> Promise<LoopControl> nextStep(
	    Iterator<? extends T> iterator,
	    Function<T, Promise<LoopControl>, ? extends RuntimeException> body)
	{
	    if (!iterator.hasNext())
	        return completedWith(LoopControl.Break);

	    return body.invoke(iterator.next());
	}

	static private Promise<LoopControl> repeatStep(
	    Function<Integer, Promise<LoopControl>, ? extends RuntimeException> task,
	    final Holder<Integer> index,
	    final int count)
	{
	    // The task's own LoopControl passes through until the count is reached, so a Break from
	    // task ends repeat early.
	    return task.invoke(index.value).then(
	        new Function<LoopControl, LoopControl, Exception>()
	    {
	        public LoopControl invoke(LoopControl control) {
	            return countUntil(index, count, control);
	        }
	    });
	}

	static private <TIn, TOut> Promise<LoopControl> mapAndCollect(
	    Function<TIn, Promise<TOut>, ? extends RuntimeException> mapper,
	    final List<TOut> result,
	    TIn item)
	{
	    return mapper.invoke(item).then(
	        new Function<TOut, LoopControl, RuntimeException>()
	    {
	        public LoopControl invoke(TOut mapped) {
	            return addToList(result, mapped);
	        }
	    });
	}

	static private <T> LoopControl addToList(List<T> list, T item)
	{
	    list.add(item);
	    return LoopControl.Continue;
	}

	static private <T> LoopControl countUntil(Holder<Integer> index, int total, LoopControl control)
	{
	    // Increments before comparing. With total 3, the passes with index 0 and 1 return the
	    // task's control, and the pass with index 2 makes index 3 and returns Break.
	    index.value++;
	    return index.value >= total ? LoopControl.Break : control;
	}

	/**
	 * Pool used by fromCallable: 4 core threads, at most 100, and extra threads idle for 1000 ms
	 * end. A SynchronousQueue keeps no backlog, so with all 100 threads busy AbortPolicy throws
	 * RejectedExecutionException on submit.
	 */
	static private final Scheduler EXECUTOR = Schedulers.fromExecutor(new ThreadPoolExecutor(
	    4, 100, 1000, TimeUnit.MILLISECONDS,
	    new SynchronousQueue<Runnable>(),
	    new ThreadPoolExecutor.AbortPolicy()));


	/**
	 * What restoreState saved and restoreScope puts back: the previous async frame, possibly null,
	 * and the previous options.
	 */
	static class Scope2
	{
		private final AsyncStack.Frame stack;
		private final Options context;


		public Scope2(AsyncStack.Frame stack, Options context)
		{
			this.stack = stack;
			this.context = context;
		}


		public AsyncStack.Frame stack()
		{
			return this.stack;
		}


		public Options context()
		{
			return this.context;
		}
	}

	static class CallState
	{
		private final AsyncStack stack;
		private final Options context;

		public CallState(AsyncStack stack, Options context)
		{
			this.stack = stack;
			this.context = context;
		}

		public AsyncStack stack() {
			return stack;
		}

		public Options context() {
			return context;
		}
	}

}
