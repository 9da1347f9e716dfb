/*
 * Pairs queued values with waiting takers in first-in, first-out order. take returns a stored
 * value at once or adds a completion source to waiters. put appends a value and hands the oldest
 * one to the front waiter. Waiters that timed out or were cancelled are pruned from the front
 * before each take and put.
 */
package net.dalsalix.mc.async;

import java.util.LinkedList;
import java.util.concurrent.CancellationException;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.Holder;

/**
* Mediates access to values by provider and consumer threads/tasks.
*/
public class ValueQueue<T>
{
	public ValueQueue()
	{
	}

	public Promise<Holder<T>> take(Long timeoutMillis, CancellationToken ct)
	{
		this.dropCancelled();

		Holder<T> value;

		if (!this.values.isEmpty())
		{
			// Return first (longest waiting) value.
			value = new Holder<T>(this.values.remove());
		} else
		{
			// A null timeout waits indefinitely, zero never waits, and a positive timeout waits at
			// most that long.
			if (timeoutMillis == null || timeoutMillis != 0)
			{
				// Asynchronously wait.
				final TaskCompletionSource<Holder<T>> tcs = new TaskCompletionSource<Holder<T>>();

				Promise<Holder<T>> promise = tcs.getTask();
				promise = Async.withCancel(promise, ct, new Callback<Promise<Holder<T>>, RuntimeException>()
				{
					public void invoke(Promise<Holder<T>> state)
					{
						cancelWaiter(tcs, state);
					}
				});

				// On timeout the waiter completes with a null Holder instead of failing, while ct
				// cancellation fails it. Wrapping values in Holder keeps a queued null distinct
				// from no value.
				if (timeoutMillis != null)
				{
					CancellationToken timeout = CancellationTokens.cancelAfter((int) timeoutMillis.longValue());
					promise = Async.withCancel(promise, timeout, new Callback<Promise<Holder<T>>, RuntimeException>()
					{
						public void invoke(Promise<Holder<T>> state)
						{
							completeWaiter(tcs, state);
						}
					});
				}

				// The raw completion source is queued, so put completes the inner promise that
				// both cancellation wrappers are built on.
				this.waiters.add(tcs);

				return promise;
			} else
			{
				// No value and a zero timeout - the promise completes immediately.
				value = null;
			}
		}

		return Async.completedWith(value);
	}


	public void clear()
	{
		this.dropCancelled();
		this.values.clear();

		while (true)
		{
			TaskCompletionSource<Holder<T>> tcs = this.waiters.poll();
			if (tcs == null)
				break;
			// Pending takers are failed with CancellationException instead of being left waiting.
			tcs.tryFail(new CancellationException());
		}
	}


	public void put(T value)
	{
		this.values.add(value);
		this.dropCancelled();

		if (!this.waiters.isEmpty())
		{
			// Give to first waiter (FIFO).
			T firstValue = this.values.remove();
			this.waiters.remove().setResult(new Holder<T>(firstValue));
		}
	}


	private void dropCancelled()
	{
		while (true)
		{
			// Remove cancelled/completed waiters from front.
			TaskCompletionSource<Holder<T>> waiter = this.waiters.peek();
			if (waiter == null || !waiter.isCompleted())
				break;

			this.waiters.remove();
		}
	}

	private static <T> void cancelWaiter(TaskCompletionSource<Holder<T>> tcs, Promise<Holder<T>> promise)
	{
		tcs.tryFail(new CancellationException());
	}

	private static <T> void completeWaiter(TaskCompletionSource<Holder<T>> tcs, Promise<Holder<T>> promise)
	{
		tcs.tryComplete(null);
	}

	private final LinkedList<T> values = new LinkedList<T>();
	private final LinkedList<TaskCompletionSource<Holder<T>>> waiters = new LinkedList<TaskCompletionSource<Holder<T>>>();
}
