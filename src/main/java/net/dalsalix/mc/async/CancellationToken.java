package net.dalsalix.mc.async;

import net.dalsalix.mc.util.ThrowingRunnable;

/**
 * Represents a token that can be used for asynchronous operations, to be notified at cancellations.
 *
 */
public interface CancellationToken {
	
	/**
	 * Registers a callback that is executed asynchronously when this token was marked as cancelled.
	 * @param callback the callback to be executed.  
	 * @return a <i>registration</i> object, that can be used on {@link Registration#close()} to unregister this callback.
	 */
	Registration register(ThrowingRunnable<? extends RuntimeException> callback);

	/**
	 * Registers a callback returning the same result like {@link #register(ThrowingRunnable)}.
	 * @param callback the callback to be executed.
	 * @param synchronousExecution when set to false, the callback is invoked directly by the thread calling
	 * cancel(), possibly while holding any lock held when calling cancel() - othw. it is scheduled on the
	 * default scheduler obtained when registering the callback.
	 * @return a <i>registration</i> object, that can be used on {@link Registration#close()} to unregister this callback.
	 */
	Registration register(ThrowingRunnable<? extends RuntimeException> callback, boolean synchronousExecution);

	/**
	 * @return <code>true</code> only when this token has been cancelled.
	 */
	boolean isCancelled ();
	
	/**
	 * Throws {@link java.util.concurrent.CancellationException} if this token was cancelled.
	 * @throws java.util.concurrent.CancellationException if this token was cancelled.
	 */
	void throwIfCancelled () ;
}
