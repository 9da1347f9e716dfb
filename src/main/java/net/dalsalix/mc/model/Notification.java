package net.dalsalix.mc.model;

import java.util.Map;

/**
 * A server notification for a mobile about one of its keys or locks. props holds extra flags such
 * as "soft".
 */
public class Notification {
    private String id;
    private NotificationType notificationType;
    private String lockId;
    private String mobileKeyId;
    private Map<String, Object> props;

    public String getId() {
        return id;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public String getLockId() {
        return lockId;
    }

    public String getMobileKeyId() {
        return mobileKeyId;
    }

    public Map<String, Object> getProps() {
        return props;
    }

    public enum NotificationType {
        DeleteKey, RenewKey, UpdateRcl, UpdatePushRecords
    }
}
