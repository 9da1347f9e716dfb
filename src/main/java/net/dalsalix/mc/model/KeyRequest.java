package net.dalsalix.mc.model;

/**
 * Body of a key request: the lock, the revocation list serial the lock reported (may be null) and
 * the key being replaced (null when none is cached).
 */
public class KeyRequest {
    private final String lockId;
    private final Long rclSerialNumber;
    private final ReplacementInfo replacementInfo;

    public KeyRequest(String lockId, Long rclSerialNumber, ReplacementInfo replacementInfo) {
        this.lockId = lockId;
        this.rclSerialNumber = rclSerialNumber;
        this.replacementInfo = replacementInfo;
    }

    public static class ReplacementInfo {
        private final String id;

        public ReplacementInfo(String id) {
            this.id = id;
        }
    }
}
