/*
 * Fixed pairing of several device ids with one physical lock id, set once in the constructor.
 */
package net.dalsalix.mc.cdv.model;

public class TriggerBleLock {

    private final String[] deviceIds;
    private final String physicalLockId;

    public TriggerBleLock(String[] deviceIds, String physicalLockId) {
        // The array is kept by reference, so whoever passed it can still change its elements.
        this.deviceIds = deviceIds;
        this.physicalLockId = physicalLockId;
    }

    public String[] getDeviceIds() {
        return deviceIds;
    }

    public String getPhysicalLockId() {
        return physicalLockId;
    }
}
