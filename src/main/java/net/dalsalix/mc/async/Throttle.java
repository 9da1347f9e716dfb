/*
 * Runs calls one after another. Each task starts after the previously queued one settles plus
 * intervalMillis, or, when nothing is queued, once nextAllowed has passed. pending holds the
 * latest chained call and waiting counts unfinished calls; onDone updates both and also
 * nextAllowed.
 */
package net.dalsalix.mc.async;

import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Supplier;
import net.dalsalix.mc.util.ThrowingRunnable;

/**
* Throttles tasks, delaying or rejecting tasks if they exceed an interval/frequency.
*/
public class Throttle
{
	public Throttle(long intervalMillis, int maxWaiting)
	{
		this.intervalMillis = intervalMillis;
		this.maxWaiting = maxWaiting;
	}

	public <T> Promise<T> execute(
		final Supplier<? extends Promise<T>, RuntimeException> task, CancellationToken ct)
	{
		// The check comes before the increment, so up to maxWaiting + 1 calls can be outstanding.
		// With maxWaiting 2, the fourth call is refused.
		if (waiting > maxWaiting)
			return Async.failed(new IllegalStateException("too many waiting calls"));

		final Promise<?> previous = this.pending;
		final Promise<Void> promise;
		if (previous != null)
		{
			// Waits for the previous call to settle, successfully or not, then a further
			// intervalMillis.
			promise = previous.handleCompose(result -> throttled(result)).withCancellation(ct, true);
		} else
		{
			// No pending task: wait only until the next allowed time.
			long time = System.currentTimeMillis();
			long nextAllowed = this.nextAllowed;
			if (nextAllowed > time)
				promise = Async.delay(nextAllowed - time, ct);
			else
				promise = Async.completed();
		}

		final Promise<T> pending = promise.thenCompose(
			new Function<Void, Promise<T>, Exception>()
		{
			public Promise<T> invoke(Void value)
			{
				return invokeTask(task, value);
			}
		});

		this.waiting++;
		this.pending = pending;

		return pending.finallyDo(
			new ThrowingRunnable<RuntimeException>()
		{
			public void invoke()
			{
				onDone(pending);
			}
		});
	}

	private Promise<Void> throttled(Result<?> result)
	{
		return Async.delay(intervalMillis);
	}

	static private <T> Promise<T> invokeTask(Supplier<? extends Promise<T>, RuntimeException> task, Void void_) {
		return task.invoke();
	}

	private void onDone(Promise<?> pending)
	{
		this.waiting--;
		nextAllowed = System.currentTimeMillis() + intervalMillis;
		// Only the newest call clears pending, so a later call already chained after this one
		// stays visible to the next caller.
		if (this.pending == pending)
			this.pending = null;

	}

	private Promise<?> pending;
	private long nextAllowed = 0;
	private int waiting = 0;

	private final long intervalMillis;
	private final int maxWaiting;
}
