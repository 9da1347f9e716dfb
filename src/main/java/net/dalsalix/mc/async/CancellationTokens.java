package net.dalsalix.mc.async;

import net.dalsalix.mc.util.Holder;
import net.dalsalix.mc.util.ThrowingRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Kind of glue class to provide helper methods to tokens and registered callbacks.
 *
 */
public class CancellationTokens {
	
	/**
	 * Creates a cancellation token that will be in <i>cancelled</i> state after a required delay.
	 * @param delayMillis the required duration until the returned token changes to <i>cancelled</i> state.
	 * <code>0</code> returns a token that is already cancelled.
	 * @return token that will be cancelled after specified delay  
	 */
	public static CancellationToken cancelAfter (int delayMillis) {
		// Zero gives a token that is already cancelled, with nothing scheduled.
		if(delayMillis == 0) {
			return new CancellationTokenSource(true).getToken();
		}
		
		final CancellationTokenSource cts = new CancellationTokenSource();
		// The cancel is queued on the default scheduler. If the scheduler refuses it, no token is
		// returned and RejectedExecutionException is thrown.
		if(!Schedulers.defaultScheduler().scheduleDelayed(() -> cancel(cts), delayMillis)) {
			throw new RejectedExecutionException();
		}

		return cts.getToken();
	}
	
	/**
	 * Creates a new cancellation token that is cancelled when the source token is cancelled or when the
	 * specified delay has passed, whichever happens first.
	 * 
	 * @param source the token whose cancellation also cancels the returned token.
	 * @param delayMillis the duration to be set as a delay. Negative values will lead to an exception, 
	 * <code>0</code> returns the source token itself.
	 * 
	 * @return a token that will be cancelled when source was cancelled or after the delayed period
	 */
	public static CancellationToken withDelay (CancellationToken source, int delayMillis) {
		// Unlike cancelAfter, negative delays are rejected here.
		if(delayMillis < 0) throw new IllegalArgumentException();
		// Zero means no extra timeout, so the source itself is returned rather than a combined
		// token.
		if(delayMillis == 0) return source;
		final CancellationToken delay = cancelAfter(delayMillis);
		return combine(source, delay);
	}

	/**
	 * Creates a new token which is cancelled as soon as one of the given tokens is cancelled.
	 * 
	 * @param sources tokens to be combined logically in an OR operation, that is the resulting token will be cancelled
	 * if one of the <code>sources</code> is cancelled. 
	 * 
	 * @return a cancellation token triggered after any of the given <code>sources</code> is cancelled.
	 */
	public static CancellationToken combine(final CancellationToken... sources) {
		return new CancellationToken() {
			private static void closeAll(List<Registration> registrations) {
				for (Registration registration : registrations) {
					registration.close();
				}
			}

			// Invokes the callback only on the first call for the given flag.
			private static void runOnce(Holder<Boolean> done, ThrowingRunnable<? extends RuntimeException> callback) {
				// The Holder is both lock and flag for one registration. When several sources
				// cancel, possibly on different threads, only the first runs the callback.
				synchronized (done) {
					boolean alreadyDone = done.value;
					if (alreadyDone) return;
					done.value = true;
				}
				callback.invoke();
			}

			@Override
			public Registration register(ThrowingRunnable<? extends RuntimeException> callback) {
				return register(callback, true);
			}

			@Override
			public Registration register(ThrowingRunnable<? extends RuntimeException> callback, boolean synchronousExecution) {
				// Each register call gets a fresh flag, and every source receives the same wrapped
				// callback. A source that is already cancelled may run it during this loop.
				Holder<Boolean> done = new Holder<>(false);
				ThrowingRunnable<RuntimeException> once = () -> runOnce(done, callback);
				List<Registration> registrations = new ArrayList<>(sources.length);
				for(CancellationToken source : sources) {
					final Registration registration = source.register(once, synchronousExecution);
					registrations.add(registration);
				}
				// Closing unregisters from every source. With no sources the token is never
				// cancelled and this closes nothing.
				return () -> closeAll(registrations);
			}

			@Override
			public boolean isCancelled() {
				for(CancellationToken source : sources) {
					if(source.isCancelled()) return true;
				}
				return false;
			}

			@Override
			public void throwIfCancelled() {
				for(CancellationToken source : sources) {
					// Throws the exception of the first cancelled source in array order.
					source.throwIfCancelled();
				}
			}
		};
	}
	
	/**
	 * Cancels the given source.
	 * @param source the source containing the token to be cancelled.
	 */
	private static void cancel(CancellationTokenSource source) {
		source.cancel();
	}
}
