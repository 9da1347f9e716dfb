package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an analytics tracker: each sent hit gets the tracker's fields (tracking id "tid",
 * anonymize-ip "aip", screen name "cd") and is handed to GoogleAnalytics.
 */
public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<>();
    private volatile boolean autoActivityTracking;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("tid", trackingId);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void setAnonymizeIp(boolean anonymize) {
        synchronized (fields) {
            fields.put("aip", anonymize ? "1" : "0");
        }
    }

    public void setScreenName(String screenName) {
        synchronized (fields) {
            fields.put("cd", screenName);
        }
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit;
        synchronized (fields) {
            hit = new HashMap<>(fields);
        }
        hit.putAll(params);
        analytics.record(hit);
    }

    void activityStarted(String screenName) {
        if (autoActivityTracking) {
            setScreenName(screenName);
            send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
