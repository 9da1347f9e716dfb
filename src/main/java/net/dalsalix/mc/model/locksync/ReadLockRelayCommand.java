/*
 * Reads the lock's public state without issuing any other command. When a physical lock id was
 * given, it also checks that the connected lock carries that id. The result code is Ok,
 * NfcCommunicationError, DifferentDevice or Generic.
 */
package net.dalsalix.mc.model.locksync;

import android.util.Base64;

import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.PublicStateInfo;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.LockStateMapper;
import net.dalsalix.mc.util.Log2;

public class ReadLockRelayCommand implements LockRelayCommand {
    private final static String LOG_TAG = ReadLockRelayCommand.class.getSimpleName();

    /**
     * Expected lock id in Base64; null, as set by the no-argument constructor, turns the device
     * check off.
     */
    private final String physicalLockId;

    public ReadLockRelayCommand() {
        physicalLockId = null;
    }

    public ReadLockRelayCommand(String physicalLockId) {
        this.physicalLockId = physicalLockId;
    }

    @Override
    public Promise<SyncLockResult> startCommandAsync(LockCommandService lockService, MessageExchange exchange, Callback<Float, RuntimeException> progressCallback, CancellationToken cancellationToken) {
        return lockService.getPublicState(exchange, cancellationToken)
                .handleCompose(publicStateResult -> {
                    try {
                        PublicStateInfo publicState = publicStateResult.get();

                        // Stays null when the query returned no state; without an expected id,
                        // that null is still returned under Ok.
                        LockState lockState = null;
                        if (publicState != null) {
                            lockState = LockStateMapper.toLockState(publicState);
                        }

                        if (physicalLockId != null) {
                            if (lockState == null)
                                return Async.completedWith(new SyncLockResult(ValidityError.NfcCommunicationError));

                            // The lock id bytes are encoded as Base64 with NO_WRAP, so no line
                            // break is appended, and then compared with the expected id ignoring
                            // case.
                            if (!(Base64.encodeToString(lockState.getLockId(), Base64.NO_WRAP).equalsIgnoreCase(physicalLockId))) {
                                return Async.completedWith(new SyncLockResult(ValidityError.DifferentDevice, lockState));
                            }
                        }

                        return Async.completedWith(new SyncLockResult(ValidityError.Ok, lockState));
                    } catch (AsyncException e) {
                        Log2.error(LOG_TAG, "query public state failed", e);
                    }

                    return Async.completedWith(new SyncLockResult(ValidityError.Generic));
                });
    }
}
