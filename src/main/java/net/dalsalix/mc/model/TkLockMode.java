package net.dalsalix.mc.model;

/**
 * Lock mode a lock-mode command works on; getTlcpLockMode is the value the command carries (the
 * count of the lock-mode entity, which is left off the wire when it is 1).
 */
public enum TkLockMode {
    Admin(1);

    private final int tlcpLockMode;

    TkLockMode(int tlcpLockMode) {
        this.tlcpLockMode = tlcpLockMode;
    }

    public int getTlcpLockMode() {
        return tlcpLockMode;
    }
}
