package net.dalsalix.mc.async;

import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Supplier;
import net.dalsalix.mc.util.ThrowingRunnable;

/**
 * Represents an asynchronous operation and its outcome, and provides methods to continue with that outcome.
 *
 * @param <T> type of the object hold by this promise.
 */
public interface Promise<T> {

	//----------------------------------------------------------------------------------------------------------------------

	Promise<Void> toVoid();

	<TConvert> Promise<TConvert> fromValue(TConvert value);

	<TConvert> Promise<TConvert> fromOutcome(Result<? extends TConvert> outcome);

	//----------------------------------------------------------------------------------------------------------------------
	// Handling
	//----------------------------------------------------------------------------------------------------------------------

	Promise<T> withCancellation(final CancellationToken cancellationToken, boolean proactive);

	/**
	 * The action may throw checked exceptions as well as unchecked ones.
	 */
	Promise<T> finallyDo(final ThrowingRunnable<? extends Exception> action);

	/**
	 * The supplier returns a further Promise<Void> rather than a plain value.
	 */
	Promise<T> thenRun(final Supplier<Promise<Void>, ? extends Exception> action);

	<TNext> Promise<TNext> then(final Function<? super T, TNext, ? extends Exception> function);

	/**
	 * For promises from TaskCompletionSource the listener always goes through the scheduler and
	 * never runs inline, even when the outcome is already set.
	 */
	void addCallback(ResultListener<? super T> listener);

	<TNext> Promise<TNext> handle(final Function<Result<? extends T>, TNext, ? extends Exception> function);

	//----------------------------------------------------------------------------------------------------------------------

	/**
	 * Waits until the asynchronous operation held by this promise has terminated.
	 */
	@SuppressWarnings("unused")
	void await();

	/**
	 * Returns the outcome of the asynchronous operation represented by this promise.
	 *
	 * @return the result of the operation, or null if the operation has not yet terminated.
	 */
	@SuppressWarnings("unused")
	Result<? extends T> getOutcome();

	//----------------------------------------------------------------------------------------------------------------------
	// Additional functions
	//----------------------------------------------------------------------------------------------------------------------

	<TNext> Promise<TNext> thenCompose(final Function<? super T, Promise<TNext>, ? extends Exception> function);

	<TNext> Promise<TNext> handleCompose(final Function<Result<? extends T>, Promise<TNext>, ? extends Exception> resultHandler);

	/**
	 * The handler receives the failure, returns a replacement value and may itself throw a checked
	 * exception.
	 */
	Promise<T> recover(final Function<Exception, T, ? extends Exception> errorHandler);

	/**
	 * Unlike recover, this handler returns a promise and may throw only unchecked exceptions.
	 */
	@SuppressWarnings({"UnusedReturnValue", "unused"})
	Promise<T> recoverCompose(final Function<Exception, Promise<T>, RuntimeException> errorHandler);
}
