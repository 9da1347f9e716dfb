/*
 * Binds a lock to an owner account over the message exchange, then unlocks, syncs again and reads
 * the lock's public state to build a SyncLockResult. Progress from the two sync steps flows
 * through one accumulator wrapped around the caller's callback, and the callback gets 1.0 once the
 * public state query has finished. Only the first sync decides the reported error code. Failures
 * after it are logged, and the final lock state falls back to the session.
 */
package net.dalsalix.mc.model.locksync;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.SyncLockCommandResult;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.util.FloatAccumulator;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.LockStateMapper;
import net.dalsalix.mc.util.Log2;

public class BindLockRelayCommand implements LockRelayCommand {
    private final static String LOG_TAG = BindLockRelayCommand.class.getSimpleName();

    /**
     * Account passed to syncLockById; force is passed alongside it unchanged.
     */
    private final String ownerAccountId;
    private final boolean force;

    public BindLockRelayCommand(String ownerAccountId, boolean force) {
        this.ownerAccountId = ownerAccountId;
        this.force = force;
    }

    @Override
    public Promise<SyncLockResult> startCommandAsync(LockCommandService lockService, MessageExchange exchange, Callback<Float, RuntimeException> progressCallback, CancellationToken cancellationToken) {
        // Scaled by 2.0 and drawn on twice with accumulate(1.0f), once for each sync call, so both
        // syncs report through the caller's single progress callback.
        FloatAccumulator accumulator = FloatAccumulator.scaleCallback(progressCallback, 2.0f);

        return Async.<SyncLockCommandResult>
                invokeDirect(() -> lockService.syncLockById(ownerAccountId, exchange, force, 30 * 1000, accumulator.accumulate(1.0f), cancellationToken))
                .thenCompose(sent -> {
                    // A rejected bind stops here: no unlock or second sync runs, and the lock
                    // state is taken from the session rather than queried.
                    if (sent.getErrorCode() != ValidityError.Ok) {
                        return Async.completedWith(new SyncLockResult(sent.getErrorCode(), LockStateMapper.toLockState(exchange.getSession())));
                    }

                    return Async.<CommandResult>invokeDirect(() -> lockService.unlock(exchange, cancellationToken))
                            .thenCompose((unlockResult) -> lockService.syncLock(exchange, 30 * 1000, accumulator.accumulate(1.0f), cancellationToken))
                            .recover((Exception e) -> {
                                Log2.warn(LOG_TAG, "Couldn't deactivate admin mode and sync after binding.", e);
                                // Ignore AsyncException, return value of recover is discarded in thenCompose().
                                return null;
                            })
                            .thenCompose((v) -> lockService.getPublicState(exchange, cancellationToken))
                            .handle(publicStateResult -> {
                                // Reported before mapping, so the caller gets 1.0 even when the
                                // public state query failed.
                                progressCallback.invoke(1.0f);

                                LockState lockState;
                                try {
                                    lockState = LockStateMapper.toLockState(publicStateResult.get());
                                } catch (Exception e) {
                                    Log2.warn(LOG_TAG, "invoke: Couldn't query public state. use session for lockstate", e);
                                    lockState = LockStateMapper.toLockState(exchange.getSession());
                                }
                                // Uses the bind result's code, which is Ok on this path, even if
                                // the unlock, the second sync or the state query failed.
                                return new SyncLockResult(sent.getErrorCode(), lockState);
                            });
                });
    }
}
