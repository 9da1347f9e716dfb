/*
 * Wraps the validity error code reported after a lock sync command.
 */
package net.dalsalix.mc.model;

public class SyncLockCommandResult {

    private final ValidityError errorCode;

    public SyncLockCommandResult(ValidityError errorCode) {
        this.errorCode = errorCode;
    }

    public ValidityError getErrorCode() {
        return errorCode;
    }
}
