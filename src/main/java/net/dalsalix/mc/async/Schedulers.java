package net.dalsalix.mc.async;

import java.util.concurrent.Executor;

/**
* Schedulers factory methods.
* 
* @see Scheduler
*/
public class Schedulers
{
	/**
	 * Prefers the scheduler cached for this thread and falls back to the looper executor. Returns
	 * null when neither exists.
	 */
	public static Scheduler defaultScheduler()
	{
		Scheduler cached = cache.current();
		if (cached != null)
			return cached;

		Executor executor = LooperExecutors.getExecutor();
		if (executor == null)
			return null;

		return fromExecutor(executor);
	}

	/**
	 * Returns a scheduler backed by the given executor.
	 */
	public static Scheduler fromExecutor(Executor executor)
	{
		return cache.forExecutor(executor);
	}

	private static ThreadLocalSchedulerProvider cache = new ThreadLocalSchedulerProvider();

}
