/*
 * Pairs a device id with a physical lock id; nothing here assigns either field.
 */
package net.dalsalix.mc.cdv.model;

public class BleLockDescriptor {

    private String deviceId;
    private String physicalLockId;

    public String getDeviceId() {
        return deviceId;
    }

    public String getPhysicalLockId() {
        return physicalLockId;
    }
}
