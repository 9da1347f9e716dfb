/*
 * Acts as an async mutex. The queue holds one null token, acquire waits for it with no timeout,
 * and release returns it for the oldest waiter.
 */
package net.dalsalix.mc.async;

/**
* An asynchronous lock that hands out one releaser at a time.
*/
public class Lock2
{
	public Lock2()
	{
		this.available.put(null);
	}

	public Promise<Releaser> acquire(CancellationToken ct)
	{
		return this.available.take(null, ct).fromValue(new Releaser()
		{
			private boolean released = false;

			public void release()
			{
				if (this.released)
					throw new IllegalStateException();

				this.released = true;
				available.put(null);
			}
		});
	}

	private ValueQueue<Void> available = new ValueQueue<Void>();

	public interface Releaser
	{
		void release();
	}
}
