/*
 * Callback that receives a promise's finished result, either a value or a failure.
 */
package net.dalsalix.mc.async;

public interface ResultListener<T>
{
	void onResult(Result<? extends T> result);
}
