/*
 * Syncs a lock over the exchange, after an optional check that the connected lock is the expected
 * one. It then reads the public state again to report the state after syncing. The first state
 * query serves only the device check, and the sync's progress goes straight to the caller's
 * callback. The returned code is the sync result's code, and the final lock state falls back to
 * the session when the second query fails.
 */
package net.dalsalix.mc.model.locksync;

import android.util.Base64;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.m.message.ExtendedRecord;
import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.PublicStateInfo;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.LockStateMapper;
import net.dalsalix.mc.util.Log2;

public class SyncLockRelayCommand implements LockRelayCommand {
    private final static String LOG_TAG = SyncLockRelayCommand.class.getSimpleName();

    /**
     * Expected lock id in Base64; null skips the check and syncs whatever lock is connected.
     */
    private final String physicalLockId;

    public SyncLockRelayCommand() {
        physicalLockId = null;
    }

    public SyncLockRelayCommand(String physicalLockId) {
        this.physicalLockId = physicalLockId;
    }

    @Override
    public Promise<SyncLockResult> startCommandAsync(LockCommandService lockService, MessageExchange exchange, Callback<Float, RuntimeException> progressCallback, CancellationToken cancellationToken) {

        return lockService.getPublicState(exchange, cancellationToken)
                .handleCompose(publicStateResult -> {
                    PublicStateInfo publicState = publicStateResult.get();

                    // Raw record taken from the public state. Its lock id is what gets compared,
                    // while a mismatch result carries the state mapped from the whole public
                    // state.
                    ExtendedRecord record = null;
                    if (publicState != null) {
                        record = publicState.getPublicState();
                    }

                    // With an expected id, a missing record ends the command with
                    // NfcCommunicationError, and no sync is attempted.
                    if (physicalLockId != null) {
                        if (record == null)
                            return Async.completedWith(new SyncLockResult(ValidityError.NfcCommunicationError));

                        if (!(Base64.encodeToString(record.getLockId(), Base64.NO_WRAP).equalsIgnoreCase(physicalLockId))) {
                            return Async.completedWith(new SyncLockResult(ValidityError.DifferentDevice, LockStateMapper.toLockState(publicState)));
                        }
                    }

                    // Passes null for the timeout, where the bind and unbind commands pass a
                    // number.
                    return lockService.syncLock(exchange, null, progressCallback, cancellationToken)
                            .thenCompose(result -> {
                                return lockService.getPublicState(exchange, cancellationToken)
                                        .handle((finalPublicStateResult) -> {
                                            LockState lockState;
                                            PublicStateInfo finalPublicState;
                                            try {
                                                finalPublicState = finalPublicStateResult.get();
                                                lockState = LockStateMapper.toLockState(finalPublicState);
                                            } catch (Exception e) {
                                                Log2.warn(LOG_TAG, "invoke: Couldn't query public state. use session for lockstate", e);
                                                lockState = LockStateMapper.toLockState(exchange.getSession());
                                            }

                                            return new SyncLockResult(result.getErrorCode(), lockState);
                                        });
                            });
                });
    }
}
