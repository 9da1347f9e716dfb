/*
 * Immutable outcome of a relay command: an error code, the lock state seen at the end, and an
 * optional error descriptor.
 */
package net.dalsalix.mc.model.locksync;

import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.model.ValidityError;

public class SyncLockResult {
    /**
     * Set by every constructor; the commands pass ValidityError values such as Ok, Generic or
     * DifferentDevice.
     */
    private final ValidityError errorCode;
    private final LockState lockState;
    /**
     * Null unless the three-argument constructor was used.
     */
    private final TkErrorDescriptor tkErrorDescriptor;

    /**
     * Shorter constructors leave the lock state and the descriptor null, so callers of the getters
     * must handle null.
     */
    public SyncLockResult(ValidityError errorCode) {
        this.errorCode = errorCode;
        this.lockState = null;
        this.tkErrorDescriptor = null;
    }
    public SyncLockResult(ValidityError errorCode, LockState lockState) {
        this.errorCode = errorCode;
        this.lockState = lockState;
        this.tkErrorDescriptor = null;
    }

    public SyncLockResult(ValidityError errorCode, LockState lockState, TkErrorDescriptor tkErrorDescriptor) {
        this.errorCode = errorCode;
        this.lockState = lockState;
        this.tkErrorDescriptor = tkErrorDescriptor;
    }

    public ValidityError getErrorCode() {
        return errorCode;
    }

    public LockState getLockState() {
        return lockState;
    }

    public TkErrorDescriptor getTkErrorDescriptor() {
        return tkErrorDescriptor;
    }
}
