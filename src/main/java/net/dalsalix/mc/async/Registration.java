package net.dalsalix.mc.async;

import java.io.Closeable;

/**
 * Represents a recently registered callback.
 *
 */
public interface Registration extends Closeable {

	/**
	 * Unregister callback from which this registraion object was received during registration.
	 */
	@Override
	void close();
}
