package net.dalsalix.mc.cdv.model;

/**
 * A preference key and the value the web view set for it, as parsed from JSON.
 */
public class PreferenceValue {
    private String key;
    private Object value;

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
