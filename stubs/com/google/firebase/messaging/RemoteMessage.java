package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for a push message: its data key/value pairs.
 */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
