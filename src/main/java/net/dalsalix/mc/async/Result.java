package net.dalsalix.mc.async;

/**
* A computation result. Invoking {@link #get()} throws the failure, if any.
*/
public interface Result<T>
{
	/**
	 * Returns the value or throws the failure, wrapped in an AsyncException.
	 */
	T get() throws AsyncException;
}
