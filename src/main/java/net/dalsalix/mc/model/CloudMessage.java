package net.dalsalix.mc.model;

/**
 * A push message: its event type and the payload text as received (may be null).
 */
public class CloudMessage {
    private final CloudMessageEventType eventType;
    private final String payload;

    public CloudMessage(CloudMessageEventType eventType, String payload) {
        this.eventType = eventType;
        this.payload = payload;
    }

    public CloudMessageEventType getEventType() {
        return eventType;
    }

    public enum CloudMessageEventType {
        NotificationAvailable
    }
}
