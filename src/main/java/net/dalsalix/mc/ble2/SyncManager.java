/*
 * Coordinates refreshes of the device config and the notification poller, running one refresh at a
 * time. A sync call made while one is running only records that another refresh is wanted and
 * merges the requested types. The running sync starts that follow-up itself when it finishes. A
 * cloud message announcing available notifications triggers a sync of all types.
 */
package net.dalsalix.mc.ble2;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.model.CloudMessage;
import net.dalsalix.mc.util.Log2;

public class SyncManager {
    @SuppressWarnings("unused")
    private static final String logTag = SyncManager.class.getSimpleName();

    private final DeviceStateProvider configRepository;
    private final NotificationPoller notificationService;

    private boolean inProgress = false;
    private boolean pendingRefresh = false;
    /**
     * Types for the follow-up refresh; null means all types.
     */
    private Set<String> pendingTypes;

    public SyncManager (DeviceStateProvider configRepository, NotificationPoller notificationService,
                        CloudMessaging cloudMessaging) {
        this.configRepository = configRepository;
        this.notificationService = notificationService;

        if (cloudMessaging != null) {
            cloudMessaging.getMessageEvents().subscribe(this::onCloudMessage);
        }
    }

    /**
     * Errors are logged and swallowed, so the polling promise completes normally.
     */
    private static Void completePolling(Result result) {
        Log.i(logTag, "Polling for notifications finished");
        try {
            result.get();
        } catch (Exception ex) {
            Log.e(logTag, "Couldn't poll for notifications.", ex);
        }
        return null;
    }

    private Promise<Void> pollNotifications() {
        return sync(null, NoCancellation.token)
                .handle(res -> completePolling(res));

    }

    private Promise onPollComplete(CancellationToken ct, Result res) {
        try {
            res.get();
        } catch (Exception ex) {
            Log2.error(logTag, "Error while polling for notifications.", ex);
        }

        // inProgress is cleared before the follow-up sync so that call is not itself deferred. The
        // follow-up is chained, so the first caller's promise completes only after it.
        inProgress = false;
        if(pendingRefresh) {
            return sync(pendingTypes, ct);
        } else {
            return Async.completedWith(null);
        }
    }

    private Promise onCloudMessage(CloudMessage message) {
        if(message.getEventType() != CloudMessage.CloudMessageEventType.NotificationAvailable) {
            return Async.completedWith(false);
        }
        return pollNotifications()
                .fromValue(false);
    }

    public Promise<Void> sync (Set<String> types, CancellationToken ct) {
        if(this.inProgress) {
            // Already in progress: schedule another refresh,
            // but skip duplicate polls to the notification service.
            pendingRefresh = true;
            // Example: while {"config"} runs, a call with {"notifications"} leaves pendingTypes as
            // {"notifications"}. A later null call sets it to null, and a null set is never added
            // to, so the follow-up syncs everything.
            if(types == null) {
                pendingTypes = null;
            } else {
                if(pendingTypes != null) {
                    pendingTypes.addAll(types);
                }
            }
            // Callers arriving during a run get an already completed promise and do not wait for
            // the refresh they asked for.
            return Async.completedWith(null);
        }

        inProgress = true;
        pendingRefresh = false;
        pendingTypes = new HashSet<>();

        List<Promise<?>> promises = new ArrayList<>();
        if(types == null || types.contains("config")) {
            promises.add(configRepository.getConfig(ct));
        }
        if(types == null || types.contains("notifications")) {
            promises.add(notificationService.poll());
        }

        return Async.allOf(promises).toVoid()
                .handleCompose(res -> onPollComplete(ct, res));
    }
}
