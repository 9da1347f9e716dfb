package net.dalsalix.mc.cdv.model;

/**
 * Serialization object for events sent to JS. The _discriminator_ field marks the serialized
 * object as a notification result.
 */
public class NotificationResult {

    /**
     * Java code never reads these fields; they exist only for serialization. Every instance
     * carries the same discriminator value.
     */
    private final String _discriminator_;
    private final String event;
    private final Object data;

    public NotificationResult(String event, Object data) {
        this._discriminator_ = "_NotificationResult_";
        this.event = event;
        this.data = data;
    }
}
