package net.dalsalix.mc.model;

/**
 * A device registered with the server for a user. The id is null until the server assigned one;
 * registrationId is the cloud messaging token.
 */
public class Mobile {
    private final String id;
    private final String serialNumber;
    private final String androidId;
    private final String registrationId;

    public Mobile(String id, String serialNumber, String androidId, String registrationId) {
        this.id = id;
        this.serialNumber = serialNumber;
        this.androidId = androidId;
        this.registrationId = registrationId;
    }

    public String getId() {
        return id;
    }
}
