package net.dalsalix.mc.model;

import java.util.Date;

/**
 * One recorded NDEF tag operation, kept by NfcLogger and written out as JSON with the device log.
 * Times are milliseconds; data is the operation's input on failure and its output on success.
 */
public class NdefEvent {
    private final int connectionId;
    private final Date timestamp;
    private final double startMs;
    private final float durationMs;
    private final boolean success;
    private final String recordType;
    private final String recordId;
    private final byte[] data;
    private final String method;
    private final String error;
    private final String tag;

    public NdefEvent(int connectionId, Date timestamp, double startMs, float durationMs, boolean success,
                     String recordType, String recordId, byte[] data, String method, String error, String tag) {
        this.connectionId = connectionId;
        this.timestamp = timestamp;
        this.startMs = startMs;
        this.durationMs = durationMs;
        this.success = success;
        this.recordType = recordType;
        this.recordId = recordId;
        this.data = data;
        this.method = method;
        this.error = error;
        this.tag = tag;
    }
}
