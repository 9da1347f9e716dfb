package net.dalsalix.mc.model;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event. The setters return this so calls can be chained; the custom dimensions map
 * is never null.
 */
public class AnalyticsEvent {
    private String category;
    private String action;
    private String label;
    private Long value;
    private Map<Integer, String> customDimension = new HashMap<>();

    public AnalyticsEvent() {
    }

    public String getCategory() {
        return category;
    }

    public AnalyticsEvent setCategory(String category) {
        this.category = category;
        return this;
    }

    public String getAction() {
        return action;
    }

    public AnalyticsEvent setAction(String action) {
        this.action = action;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public AnalyticsEvent setLabel(String label) {
        this.label = label;
        return this;
    }

    public Long getValue() {
        return value;
    }

    public AnalyticsEvent setValue(long value) {
        this.value = value;
        return this;
    }

    public Map<Integer, String> getCustomDimension() {
        return customDimension;
    }

    public AnalyticsEvent setCustomDimension(int index, String value) {
        customDimension.put(index, value);
        return this;
    }
}
