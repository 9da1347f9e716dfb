package net.dalsalix.mc.model;

import java.util.Date;

/**
 * A pass-through record read from a lock, forwarded to the server with its sender and time.
 */
public class TtcpPackage {
    private final String sender;
    private final Date timestamp;
    private final String type;
    private final byte[] payload;

    public TtcpPackage(String sender, Date timestamp, String type, byte[] payload) {
        this.sender = sender;
        this.timestamp = timestamp;
        this.type = type;
        this.payload = payload;
    }
}
