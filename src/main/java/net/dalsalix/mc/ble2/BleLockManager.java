/*
 * Declares how work on locks is run over BLE. A caller supplies an action that receives a
 * MessageExchange and returns a Promise, together with an error message and a CancellationToken.
 * Scanning is switched on and off through its own pair of calls. Known locks are exposed as a map
 * keyed by string id, both as a current snapshot and as an Observable of later maps.
 */
package net.dalsalix.mc.ble2;

import java.util.Map;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.BleLock;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Observable;

public interface BleLockManager {
	public <TOut> Promise<TOut> executeOnLock(String lockId,
	                                          String errorMsg,
	                                          Function<MessageExchange, Promise<TOut>, RuntimeException> action,
	                                          CancellationToken cancellationToken);

	/**
	 * Takes several lock ids instead of one, yet still returns a single Promise of the action's
	 * result type.
	 */
	public <TOut> Promise<TOut> executeOnLocks(String[] lockIds,
	                                           String errorMsg,
	                                           Function<MessageExchange, Promise<TOut>, RuntimeException> action,
	                                           CancellationToken cancellationToken);

	void startScanning();

	void stopScanning();

	public Map<String, BleLock> getLocks();

	public Observable<Map<String, BleLock>> observeLocks();
}
