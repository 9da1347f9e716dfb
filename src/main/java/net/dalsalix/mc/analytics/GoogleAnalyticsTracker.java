/*
 * Forwards the app's analytics callbacks to Google Analytics. The constructor gets the shared
 * GoogleAnalytics instance and turns on automatic activity reports. It creates a tracker only when
 * the tracker id is non-empty. Each callback maps its input to one hit type: messages become
 * screen views, errors become non-fatal exception hits, events become event hits and recorded
 * events become timing hits. The tracker field is the only state. Every sending method returns at
 * once while it is null, so an empty id leaves only the auto activity reports active.
 */
package net.dalsalix.mc.analytics;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;
import java.util.Set;

import net.dalsalix.mc.ble2.AnalyticsListener;
import net.dalsalix.mc.model.AnalyticsEvent;

public class GoogleAnalyticsTracker implements AnalyticsListener {

    /**
     * Stays null when the constructor gets a null or empty id, and each sending method checks it
     * first.
     */
    private Tracker tracker;

    public GoogleAnalyticsTracker(Application application, int trackerId) {
        // Reads the id from a string resource and delegates to the String constructor, so an empty
        // resource value leaves the tracker unset.
        this(application, application.getString(trackerId));
    }

    public GoogleAnalyticsTracker(Application application, String trackerId) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(application.getApplicationContext());

        // Sends a hit every time an Activity started/stopped. Auto tracking Activity
        // visibility utilizes the Activity lifecycle callbacks from android.app.Application.
        analytics.enableAutoActivityReports(application);

        // Pause dispatching if tracker id is not specified.
        if(trackerId == null || "".equals(trackerId)) {
            return;
        }

        tracker = analytics.newTracker(trackerId);

        // Track activity screen views automatically
        tracker.enableAutoActivityTracking(true);

        // Anonymize users IP addresses
        tracker.setAnonymizeIp(true);
    }

    private void sendException(Context context, Throwable throwable) {

        //Pause dispatching if tracker is not specified.
        if(tracker == null) {
            return;
        }

        String threadName = Thread.currentThread().getName();

        StandardExceptionParser exceptionParser =
                new StandardExceptionParser(/*Context=*/context, /*ExListInclude*/null);

        // The description combines the current thread's name with the throwable as formatted by
        // the parser.
        String exceptionDescription = exceptionParser.getDescription(threadName, throwable);

        HitBuilders.ExceptionBuilder exceptionBuilder =
                new HitBuilders.ExceptionBuilder().setDescription(exceptionDescription).setFatal(false);

        // Send the exception to Google Analytics.
        tracker.send(exceptionBuilder.build());
    }

    @Override
    public void onMessage(String message) {
        //Pause dispatching if tracker is not specified.
        if(tracker == null) {
            return;
        }


        // The message text becomes the screen name, which is set on the tracker itself before the
        // screen view hit is sent.
        tracker.setScreenName(message);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onError(Throwable throwable) {
        // Passes a null context to the exception parser, and every error is reported as non-fatal.
        sendException(null, throwable);
    }

    @Override
    public void onEvent(AnalyticsEvent event) {
        //Pause dispatching if tracker is not specified.
        if(tracker == null) {
            return;
        }

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

        // Only non-null fields are copied, so a missing field is left unset in the hit instead of
        // being sent as null.
        if(event.getCategory() != null) {
            eventBuilder.setCategory(event.getCategory());
        }
        if(event.getAction() != null) {
            eventBuilder.setAction(event.getAction());
        }
        if(event.getLabel() != null) {
            eventBuilder.setLabel(event.getLabel());
        }
        if(event.getValue() != null) {
            eventBuilder.setValue(event.getValue());
        }


        // set custom dimensions
        Map<Integer, String> customDimensions = event.getCustomDimension();
        // The map is used without a null check, so every event must carry one, even if empty; each
        // key is the dimension index and its value the text, e.g. {1: "android"} sets dimension 1
        // to "android".
        Set<Integer> customDimensionIds = customDimensions.keySet();
        for(Integer i : customDimensionIds)
        {
            String v = customDimensions.get(i);
            eventBuilder.setCustomDimension(i, v);
        }

        tracker.send(eventBuilder.build());
    }

    @Override
    public void onEventRecorded(AnalyticsEvent event) {
        //Pause dispatching if tracker is not specified.
        if(tracker == null) {
            return;
        }

        // Uses the same mapping as onEvent but builds a timing hit: the action becomes the timing
        // variable and the value becomes the timing value.
        HitBuilders.TimingBuilder eventBuilder = new HitBuilders.TimingBuilder();

        if(event.getCategory() != null) {
            eventBuilder.setCategory(event.getCategory());
        }
        if(event.getAction() != null) {
            eventBuilder.setVariable(event.getAction());
        }
        if(event.getLabel() != null) {
            eventBuilder.setLabel(event.getLabel());
        }
        if(event.getValue() != null) {
            eventBuilder.setValue(event.getValue());
        }


        // set custom dimensions
        Map<Integer, String> customDimensions = event.getCustomDimension();
        Set<Integer> customDimensionIds = customDimensions.keySet();
        for(Integer i : customDimensionIds)
        {
            String v = customDimensions.get(i);
            eventBuilder.setCustomDimension(i, v);
        }

        tracker.send(eventBuilder.build());
    }
}
