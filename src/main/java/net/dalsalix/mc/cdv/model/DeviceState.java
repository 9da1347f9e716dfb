/*
 * Mutable holder of a device id and a lock id, plus a flag telling whether that lock id is
 * complete.
 */
package net.dalsalix.mc.cdv.model;

public class DeviceState  {

    private String deviceId;

    private String incompleteLockId;
    /**
     * Only the constructor sets this flag and it has no setter, so changing the lock id through
     * setIncompleteLockId leaves the flag as it was.
     */
    private boolean isLockIdComplete;

    public DeviceState(String deviceId, String incompleteLockId, boolean isLockIdComplete) {
        this.deviceId = deviceId;
        this.incompleteLockId = incompleteLockId;
        this.isLockIdComplete = isLockIdComplete;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getIncompleteLockId() {
        return incompleteLockId;
    }

    public boolean isLockIdComplete() {
        return isLockIdComplete;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setIncompleteLockId(String incompleteLockId) {
        this.incompleteLockId = incompleteLockId;
    }
}
