/*
 * Common contract for the relay commands: each one runs its steps against a lock service and
 * message exchange, can report progress as floats, and completes with a SyncLockResult.
 */
package net.dalsalix.mc.model.locksync;

import java.io.Serializable;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.util.Callback;

public interface LockRelayCommand extends Serializable {
    Promise<SyncLockResult> startCommandAsync(LockCommandService lockService, MessageExchange exchange, Callback<Float, RuntimeException> progressCallback, CancellationToken cancellationToken);
}
