/*
 * Registers three synchronous actions that forward analytics calls from the web layer to the
 * native listener: a screen view, an event and a timing event. Each handler reads its single
 * argument from index 0 of the command and returns null, so the action yields no value. When no
 * listener was supplied, a handler only logs a warning.
 */
package net.dalsalix.mc.bridge;

import net.dalsalix.mc.model.AnalyticsEvent;
import net.dalsalix.mc.ble2.AnalyticsListener;
import net.dalsalix.mc.util.Log2;

/**
 * handle requests from web as native action and use the native analytics manager
 */
public class AnalyticsActions extends ActionDispatcher {
    private static final String  logTag = "b";
    /**
     * May be null, since the constructor does not check it; each handler tests it before use.
     */
    private final AnalyticsListener analyticsManager;

    public AnalyticsActions(AnalyticsListener analyticsManager) {

        this.analyticsManager = analyticsManager;

        registerSyncAction("action__log_view", (command) -> logView(command));
        registerSyncAction("action__log_event", (command) -> logEvent(command));
        registerSyncAction("action__log_timing", (command) -> logTiming(command));
    }


    private Void logView(CommandContext command) {
        if(analyticsManager == null) {
            Log2.warn(logTag, "logView: No AnalyticsManger found!");
            return null;
        }
        String screenName = command.getFirstObject(String.class);

        analyticsManager.onMessage(screenName);

        return null;
    }

    private Void logEvent(CommandContext command) {
        if(analyticsManager == null) {
            Log2.warn(logTag, "logView: No AnalyticsManger found!");
            return null;
        }
        AnalyticsEvent event = command.getFirstObject(AnalyticsEvent.class);

        analyticsManager.onEvent(event);

        return null;
    }

    private Void logTiming(CommandContext command) {
        if(analyticsManager == null) {
            Log2.warn(logTag, "logView: No AnalyticsManger found!");
            return null;
        }
        // Timing uses the same AnalyticsEvent payload as logEvent but is passed to
        // onEventRecorded.
        AnalyticsEvent event = command.getFirstObject(AnalyticsEvent.class);

        analyticsManager.onEventRecorded(event);

        return null;
    }
}
