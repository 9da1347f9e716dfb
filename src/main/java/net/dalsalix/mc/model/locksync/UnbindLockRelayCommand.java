/*
 * Unbinds a lock by syncing and then force-syncing, and falls back to an offline lock command when
 * the online path fails; it then unlocks and reads the public state. Progress from the two sync
 * calls shares one accumulator around the caller's callback, and the callback gets 1.0 at the end.
 * A failed first sync is only logged, while a failed force sync or a non-Ok code leads to the
 * offline attempt. The lock state in the result comes from the public state query or, if that
 * fails, from the session.
 */
package net.dalsalix.mc.model.locksync;

import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.SyncLockCommandResult;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.util.FloatAccumulator;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.LockStateMapper;
import net.dalsalix.mc.util.Log2;

public class UnbindLockRelayCommand implements LockRelayCommand {
    private final static String LOG_TAG = UnbindLockRelayCommand.class.getSimpleName();

    @Override
    public Promise<SyncLockResult> startCommandAsync(LockCommandService lockService, MessageExchange exchange, Callback<Float, RuntimeException> progressCallback, CancellationToken cancellationToken) {

        // Scale 2.0 with two accumulate(1.0f) draws: one for the plain sync and one for the force
        // sync.
        FloatAccumulator accumulator = FloatAccumulator.scaleCallback(progressCallback, 2.0f);

        return lockService.syncLock(exchange, 60_000, accumulator.accumulate(1.0f), cancellationToken)
                .recover(e -> {
                    Log2.warn(LOG_TAG, "Couldn't sync lock prior to unbinding. Skipping syncing.", e);
                    return null;
                })
                .thenCompose(
                        result -> {
                            return lockService.forceSync(exchange, 30_000, accumulator.accumulate(1.0f), cancellationToken);
                        })
                .then(result -> {
                    if (result.getErrorCode() != ValidityError.Ok) {
                        // A non-Ok code becomes a ServiceException, so the offline fallback below
                        // handles it like a failed call; a null code is named as Generic.
                        throw new ServiceException(result.getErrorCode() != null ? result.getErrorCode().toString() : ValidityError.Generic.toString());
                    }

                    return result;
                })
                .recoverCompose(e -> {
                    Log2.warn(LOG_TAG, "Couldn't unbind lock online. Trying offline.", e);

                    return lockService.lock(exchange, cancellationToken)
                            .handle(publicStateResult -> {
                                CommandResult commandResult = null;
                                try {
                                    commandResult = publicStateResult.get();
                                } catch (AsyncException unlockException) {
                                    Log2.error(LOG_TAG, "Couldn't unbind lock offline: ", unlockException);
                                }
                                // Only an Ok lock command counts as success. Otherwise the
                                // original online failure is rethrown, not the offline one, which
                                // is only logged.
                                if (commandResult != null && commandResult.getCommandResultCode() == CommandResult.CommandResultCode.Ok)
                                    return new SyncLockCommandResult(ValidityError.Ok);
                                else
                                    throw e;
                            });
                })
                .thenCompose(result -> {
                    if (result.getErrorCode() != ValidityError.Ok) {
                        return Async.completedWith(new SyncLockResult(result.getErrorCode(), LockStateMapper.toLockState(exchange.getSession())));
                    }

                    return lockService.unlock(exchange, cancellationToken)
                            .recover((Exception e) -> {
                                Log2.warn(LOG_TAG, "Couldn't deactivate admin mode and sync after binding.", e);
                                // Ignore AsyncException, return value of recover is discarded in thenCompose().
                                return null;
                            })
                            .thenCompose((v) -> lockService.getPublicState(exchange, cancellationToken))
                            .handle(publicStateResult -> {
                                LockState lockState;
                                try {
                                    lockState = LockStateMapper.toLockState(publicStateResult.get());
                                } catch (Exception e) {
                                    Log2.warn(LOG_TAG, "invoke: Couldn't query public state. use session for lockstate", e);
                                    lockState = LockStateMapper.toLockState(exchange.getSession());
                                }

                                // Reported after the lock state is mapped, including when the
                                // session fallback was used.
                                progressCallback.invoke(1.0f);
                                return new SyncLockResult(result.getErrorCode(), lockState);
                            });
                });
    }
}
