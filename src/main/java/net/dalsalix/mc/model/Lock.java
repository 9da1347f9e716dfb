package net.dalsalix.mc.model;

import java.io.Serializable;

/**
 * The lock a grant is bound to. The physical lock id is standard Base64.
 */
public class Lock implements Serializable {
    private String physicalLockId;
    private LockType lockType;

    public String getPhysicalLockId() {
        return physicalLockId;
    }

    public LockType getLockType() {
        return lockType;
    }
}
