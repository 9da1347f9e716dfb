/*
 * Nests a read-only request model holding device, lock and firmware ids and a continue flag.
 */
package net.dalsalix.mc.cdv.model;

public class BleLockPluginModels {

    /**
     * This class is not static, so each instance needs an enclosing BleLockPluginModels instance.
     * No code here assigns its fields.
     */
    public class UpdateFirmwareRequest {
        private String deviceId;
        private String physicalLockId;
        private String firmwareInfoId;
        private boolean continueUpdate;

        public String getDeviceId() {
            return deviceId;
        }

        public String  getPhysicalLockId() {
            return physicalLockId;
        }

        public String getFirmwareInfoId() {
            return firmwareInfoId;
        }

        public boolean continueUpdate() {
            return continueUpdate;
        }
    }
}
