/*
 * Callback contract for analytics output: plain messages, errors, raw events and events once they
 * have been recorded.
 */
package net.dalsalix.mc.ble2;

import net.dalsalix.mc.model.AnalyticsEvent;

public interface AnalyticsListener {
	void onMessage(String message);
	void onError(Throwable e);
	void onEvent(AnalyticsEvent event);
	void onEventRecorded(AnalyticsEvent event);
}
