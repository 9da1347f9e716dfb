/*
 * Exposes system queries to the web interface using each of the dispatcher's action kinds.
 * Synchronous actions cover sign-in time, network state, device protection and firmware flags.
 * Asynchronous actions return promises for the feedback mail and the server configuration.
 * Observables push key updates and network state. One raw action sends its reply itself once a
 * promise resolves. All dependencies are stored and all actions are registered in the constructor.
 */
package net.dalsalix.mc.bridge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.cdv.model.Feedback;
import net.dalsalix.mc.ble2.CryptArtifactsRepository;
import net.dalsalix.mc.ble2.DeviceStateProvider;
import net.dalsalix.mc.ble2.NotificationPoller;
import net.dalsalix.mc.ble2.SecurityInfo;
import net.dalsalix.mc.ble2.SettingsStore;
import net.dalsalix.mc.ble2.UserSession;
import net.dalsalix.mc.model.Config;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.util.Log2;

public class SystemBridge extends ActionDispatcher {
    private static final String TAG = "i";

    private final CryptArtifactsRepository keyStore;
    private final UserSession userRepository;
    private final NotificationPoller keyCache;
    private final DeviceStateProvider networkService;
    private final FeedbackSender feedbackSender;
    private final SettingsStore firmwareService;

    public SystemBridge(CryptArtifactsRepository keyStore, UserSession userRepository, NotificationPoller keyCache,
                        SecurityInfo securityInfo, DeviceStateProvider networkService, SettingsStore firmwareService, FeedbackSender feedbackSender) {
        this.keyStore = keyStore;
        this.userRepository = userRepository;
        this.keyCache = keyCache;
        this.networkService = networkService;
        this.firmwareService = firmwareService;
        this.feedbackSender = feedbackSender;

        registerSyncAction("action_query_signin_time", this::querySignInTime);
        // Registered as a raw action, not a sync one, because the reply is sent later from a
        // promise callback rather than from a return value.
        registerAction("action_query_local_keys", this::queryLocalKeys);

        registerObservable("action_observer_key_update", keyStore.observeUpdates());

        registerSyncAction("action__can_attach_logs", feedbackSender::canAttachLog);
        registerAsyncAction("action__send_feedback_mail", this::sendFeedback);

        registerAsyncAction("action__get_server_config", this::getServerConfig);

        registerObservable("action_add_network_observer", networkService.observeNetworkState());
        registerSyncAction("action_query_network_state", networkService::getNetworkState);
        registerSyncAction("action__is_device_protected", securityInfo::isEnabled);
        registerSyncAction("action_is_firmware_downgradeable", this::isFirmwareDowngradeable);
        registerSyncAction("action_get_firmware_release_level", firmwareService::getFirmwareReleaseLevel);
        registerSyncAction("action__is_remote_card_editable", firmwareService::isRemoteCardsEditable);
    }

    private Boolean isFirmwareDowngradeable(){
        return this.firmwareService.isFirmwareDowngradeSupported();
    }

    /**
     * Finds the user whose id is the first context object. Returns that user's sign-in time
     * formatted as year-month-day, then T, then hour:minute:second.milliseconds, then a numeric
     * offset such as +0100. Returns null when the user has no sign-in time.
     */
    private String querySignInTime(CommandContext ctx) {
        String currentUserId = ctx.getFirstObject(String.class);

        List<User> users = userRepository.getUsers();
        // An empty user list and a missing or unmatched id both throw the same exception, and the
        // sync wrapper turns it into an error reply.
        if (users.size() == 0) {
            throw new IllegalStateException("User not found");
        }

        User currentUser = null;
        if (currentUserId != null) {
            for (User user : users) {
                if (user.getId().equals(currentUserId)) {
                    currentUser = user;
                    break;
                }
            }
        }
        if (currentUser == null) {
            throw new IllegalStateException("User not found");
        }

        Date signInTime = currentUser.getSignInTime();
        if (signInTime == null) {
            return null;
        }

        // A new formatter is built on each call and uses the default time zone, so the offset in
        // the output follows the device setting.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return sdf.format(signInTime);
    }

    private static Void logPollingError(Exception ex) {
        Log2.error(TAG, "polling for notification failed ", ex);
        return null;
    }

    /**
     * Forwards the fields of the Feedback object taken from the context. The async wrapper reports
     * the returned promise's result or failure to the client.
     */
    private Promise<Void> sendFeedback(CommandContext ctx, CancellationToken ct) {
        Feedback msg = ctx.getFirstObject(Feedback.class);

        return feedbackSender.sendFeedback(msg.getEmail(),
            msg.getSubject(), msg.getMessage(), msg.isAttachLog()
        );
    }

    /**
     * Casts the promise value to a list and sends it as the reply. If get throws or the cast
     * fails, the exception is logged and the client receives a fixed message instead of its text.
     */
    private static void replyCachedKeys(CommandContext ctx, Result r) {
        try {
            List<?> cachedKeys = (List<?>) r.get();
            ctx.ok(cachedKeys);
        }
        catch (Exception ex) {
            Log2.error(TAG, "fetching cached keys failed ", ex);
            ctx.error("fetching cached keys failed");
        }
    }

    /**
     * Passes the client's cancellation token on, so a cancel_promise request reaches the config
     * fetch.
     */
    private Promise<Config> getServerConfig(CommandContext ctx, CancellationToken ct) {
        return networkService.getConfig(ct);
    }

    /**
     * Marks the reply as pending and starts a notification poll. It then answers with the first
     * user's cached key information, or with an empty list when there are no users.
     */
    private void queryLocalKeys(CommandContext ctx) {
        ctx.waitResult();

        // Note: Not waiting for polling result to finish!
        keyCache.poll().recover(pErr -> logPollingError(pErr));

        List<User> users = this.userRepository.getUsers();
        if (users.size() == 0) {
            ctx.ok(new ArrayList<>());
            return;
        }

        User user = users.get(0);
        // A token that never cancels is used, because this raw action registers no promise id the
        // client could cancel.
        Promise<?> p = keyStore.listCachedKeyInformation(user, false, NoCancellation.token);
        p.addCallback(r -> replyCachedKeys(ctx, r));
    }
}
