package net.dalsalix.mc.model;

/**
 * Operation a lock-mode command applies to the mode; getTlcpOperationType is the value the command
 * carries (the kind of the lock-mode entity, 1 to 3).
 */
public enum AdminModeOperationType {
    Toggle(3);

    private final int tlcpOperationType;

    AdminModeOperationType(int tlcpOperationType) {
        this.tlcpOperationType = tlcpOperationType;
    }

    public int getTlcpOperationType() {
        return tlcpOperationType;
    }
}
