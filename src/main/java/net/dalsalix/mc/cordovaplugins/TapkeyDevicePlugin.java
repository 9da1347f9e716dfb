/*
 * Bridges firmware download and upgrade, the sign-in result, the app settings page and the store
 * page to the web layer. It also registers two ActionDispatchers, a SystemBridge and the
 * admin-menu delegation. execute handles its own five actions by name and defers the rest to the
 * base class. Firmware work keeps state across calls: downloadFirmware stores the fetched package,
 * upgradeFirmware consumes it and starts an upgrade activity, and onActivityResult routes that
 * activity's result to handleUpgradeResult. Each long-running action holds its pending
 * CallbackContext in a field, which blocks a second concurrent call until the field is cleared.
 */
package net.dalsalix.mc.cordovaplugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.Date;

import net.dalsalix.app.App;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.ble2.AnalyticsListener;
import net.dalsalix.mc.ble2.FirmwareManager;
import net.dalsalix.mc.ble2.LockStateListener;
import net.dalsalix.mc.ble2.UserSession;
import net.dalsalix.mc.bridge.CommandContext;
import net.dalsalix.mc.bridge.FeedbackSender;
import net.dalsalix.mc.bridge.SystemBridge;
import net.dalsalix.mc.bridge.ActionDispatcher;
import net.dalsalix.mc.http.JsonSerialization;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Holder;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.ui.AdminActivity;
import net.dalsalix.mc.ui.FirmwareUpgradeActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin handling firmware download and upgrade, sign-in results and
 * app settings actions.
 */
public class TapkeyDevicePlugin extends CDVPlugin {

    private static final String LOG_TAG = TapkeyDevicePlugin.class.getSimpleName();

    private Date initTime = new Date();
    private boolean started = false;

    /**
     * Pending callbacks for in-flight operations; a non-null value means the operation is running
     * and its callback still owes a result.
     */
    private CallbackContext bindLockCB;
    private CallbackContext syncLockCB;
    private CallbackContext downloadFirmwareCB;
    private CallbackContext upgradeFirmwareCB;
    private AnalyticsListener analyticsManager;
    /**
     * Set by a successful download and cleared when an upgrade starts, so each download feeds at
     * most one upgrade.
     */
    private FirmwarePackage firmwarePackage;
    private UserSession userManager;
    private FirmwareManager firmwareManager;

    /**
     * Set from outside through setSignInHandler; it receives the parsed sign-in result and returns
     * the boolean sent back to the web layer.
     */
    private Function<Boolean, Boolean, Exception> signInHandler;

    private FeedbackSender feedbackHelper;

    // Action names
    private static final String ACTION__DOWNLOAD_FIRMWARE = "action_download_firmware";
    private static final String ACTION__UPGRADE_FIRMWARE = "action_upgrade_firmware";
    private static final String ACTION__HANDLE_SIGN_IN_RESULT = "action_handle_sign_in_result";
    private static final String ACTION__GO_TO_APP_PERMISSIONS = "action__go_to_app_permissions";
    private static final String ACTION__UPDATE_APP = "action__updateApp";

    // UI operations results
    private static final int RESULT__UPGRADE_FIRMWARE = 4;

    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
        final App app = (App)cordova.getActivity().getApplication();
        this.userManager = app.getTagService();
        final net.dalsalix.mc.ble2.DeviceStateProvider readerEvents = app.getReaderEvents();
        final net.dalsalix.mc.ble2.SettingsStore sessionHandle = app.getSessionHandle();
        this.firmwareManager = app.getKeys();
        this.analyticsManager = app.getComponent().getLegacyTransport();
        final LockStateListener lockStateListener = app.getComponent().getLinkService();

        // Built before the SystemBridge because the bridge receives it; it is also kept in a
        // field.
        this.feedbackHelper = new FeedbackHelperImpl(this.tapkeyContext, lockStateListener, app.getConnectionService());

        delegate(new SystemBridge(
                app.getAdapter(),
                this.userManager,
                app.getSessionFactory(),
                lockStateListener,
                readerEvents,
                sessionHandle,
                this.feedbackHelper));

        AndroidDevicePluginDelegation androidDevicePluginDelegation = new AndroidDevicePluginDelegation();
        delegate(androidDevicePluginDelegation);
    }

    @Override
    public boolean execute(
            final String action,
            final String args,
            final CallbackContext callbackContext) throws JSONException {

        boolean handled = true;
        // Names are compared ignoring case, so action_Download_Firmware also matches; the download
        // runs with no cancellation.
        if (ACTION__DOWNLOAD_FIRMWARE.equalsIgnoreCase(action)) {
            this.downloadFirmware(callbackContext, args, NoCancellation.token);
        } else if (ACTION__UPGRADE_FIRMWARE.equalsIgnoreCase(action)) {
            this.upgradeFirmware(callbackContext, args);
        } else if (ACTION__HANDLE_SIGN_IN_RESULT.equalsIgnoreCase(action)) {
            this.handleSignInResult(callbackContext, args);
        } else if(ACTION__GO_TO_APP_PERMISSIONS.equalsIgnoreCase(action)) {
            this.goToAppPermission();
        } else if(ACTION__UPDATE_APP.equalsIgnoreCase(action)){
            this.updateApp();
        }else{
            // Any other action is passed to CDVPlugin.execute, and its answer is returned
            // unchanged.
            handled = super.execute(action, args, callbackContext);
        }

        return handled;
    }

    // Cordova callback handling

    @Override
    public void onResume(final boolean multitasking) {
        super.onResume(multitasking);
    }

    @Override
    public void onPause(final boolean multitasking) {
        super.onPause(multitasking);
    }

    /**
     * Handles cleanup callbacks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending sync and bind callbacks get a final error and are dropped, so the web layer
        // isn't left waiting after the plugin is destroyed.
        if (this.syncLockCB != null) {
            this.syncLockCB.error("canceled");
            this.syncLockCB = null;
        }

        if (this.bindLockCB != null) {
            this.bindLockCB.error("canceled");
            this.bindLockCB = null;
        }
    }

    /**
     * Handles upgrade results.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // Request code 4 is the one upgradeFirmware starts its activity with; other codes are
            // ignored here.
            case RESULT__UPGRADE_FIRMWARE:
                this.handleUpgradeResult(resultCode, intent);
                return;
        }
    }

    /**
     * Download the firmware for the given lock.
     *
     * @param callbackContext A callback context which will receive the status result.
     * @param args JSON array whose first object contains the physicallockId and firmwareId
     */
    private void downloadFirmware(final CallbackContext callbackContext, final String args,
                                  final CancellationToken cancellationToken) {
        // Only one download runs at a time: a second call fails at once and leaves the running one
        // alone.
        if (this.downloadFirmwareCB != null) {
            Log2.error(LOG_TAG, "download is in progress");
            callbackContext.error("download is in progress");
            return;
        }
        // The slot is taken before parsing, so a parse failure must release it again, as the catch
        // below does.
        this.downloadFirmwareCB = callbackContext;

        // Holders give the lambda below effectively final references to values assigned inside the
        // try.
        Holder<String> physicallockId = new Holder<>();
        Holder<String> firmwareId = new Holder<>();

        try {
            JSONArray jsonArray = new JSONArray(args);
            // Expects at least one object, for example
            // [{"physicallockId":"L1","firmwareId":"F1"}]; a missing element or key raises
            // JSONException.
            JSONObject jsonObj = jsonArray.getJSONObject(0);
            physicallockId.value = jsonObj.getString("physicallockId");
            firmwareId.value = jsonObj.getString("firmwareId");

        } catch (JSONException e) {
            Log2.error(LOG_TAG, "Can't parse arguments: ", e);
            this.downloadFirmwareCB.error("parsing arguments failed");
            this.downloadFirmwareCB = null;
            return;
        }

        // NO_RESULT with keepCallback tells Cordova the real result comes later, keeping the JS
        // callback open for the later success or error.
        final PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        this.downloadFirmwareCB.sendPluginResult(result);

        final TapkeyDevicePlugin plugin = this;
        // The fetch starts on the UI thread; its callback stores the package for a later upgrade.
        this.cordova.getActivity().runOnUiThread(() -> plugin.firmwareManager.fetchFirmwarePackage(physicallockId.value, firmwareId.value, cancellationToken)
            .addCallback(value -> {
                try {
                    // get throws when the download failed, which routes the failure to the
                    // catch. The finally frees the slot either way.
                    plugin.firmwarePackage = value.get();
                    plugin.downloadFirmwareCB.success();
                } catch (Exception e) {
                    callbackContext.error("download failed");
                    Log2.error(LOG_TAG, "download firmware failed", e);
                } finally {
                    plugin.downloadFirmwareCB = null;
                }
            }));
    }

    /**
     * Call the App info settings page
     */

    private void goToAppPermission() {

        // Opens the system details page for this app's own package, where the user can change its
        // permissions.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package",
                cordova.getActivity().getPackageName(), null ));

        // NEW_TASK starts the settings screen in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        cordova.getActivity().startActivity(intent);

    }


    private void handleSignInResult(final CallbackContext callbackContext, final String args) {

        // With no handler registered, the call still succeeds and reports false.
        if (signInHandler == null){
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray(args);
            JSONObject jsonObj = jsonArray.getJSONObject(0);
            // Reads the key singInResult from the first argument object.
            boolean signInResult = jsonObj.getBoolean("singInResult");
            boolean dialogHandled = signInHandler.invoke(signInResult);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, dialogHandled));

        } catch (Exception e) {
            // Any exception is caught here, so a handler that throws is reported the same way as
            // bad input.
            Log2.error(LOG_TAG, "Can't parse singInResult: ", e);
            callbackContext.error("Can't parse singInResult");
        }
    }

    private void updateApp(){

        final String appPackageName = this.cordova.getActivity().getPackageName(); // getPackageName() from Context or Activity object
        try {
            // Tries the store app through the market scheme first; if no activity can handle that,
            // the same listing is opened as a web page.
            Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            this.cordova.getActivity().startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
            this.cordova.getActivity().startActivity(intent);
        }
    }

    /**
     * Starts the firmware upgrade activity for the previously downloaded firmware package.
     *
     * @param callbackContext A callback context which will receive the status result, as well as the
     *                        lock state on success.
     * @param args JSON array whose first object contains the ownerId, physicallockId and firmwareId.
     */
    private void upgradeFirmware(final CallbackContext callbackContext, final String args) {
        // Checked before the package, so a running upgrade is reported as in progress even though
        // its package was already cleared.
        if (this.upgradeFirmwareCB != null) {
            Log2.error(LOG_TAG, "upgrade is in progress");
            callbackContext.error("upgrade is in progress");
            return;
        }

        if (this.firmwarePackage == null) {
            Log2.error(LOG_TAG, "download firmware first");
            callbackContext.error("download firmware first");
            return;
        }

        // Reserved before parsing; the catch frees it again on bad arguments.
        this.upgradeFirmwareCB = callbackContext;

        String ownerId;
        String physicallockId;
        String firmwareId;
        try {
            JSONArray jsonArray = new JSONArray(args);
            JSONObject jsonObj = jsonArray.getJSONObject(0);
            ownerId = jsonObj.getString("ownerId");
            physicallockId = jsonObj.getString("physicallockId");
            firmwareId = jsonObj.getString("firmwareId");

        } catch (JSONException e) {
            Log2.error(LOG_TAG, "Can't parse arguments: ", e);
            callbackContext.error("parsing arguments failed");
            this.upgradeFirmwareCB = null;
            return;
        }

        final PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        final Activity cordovaActivity = this.cordova.getActivity();

        Log2.debug(LOG_TAG, "FirmwarePackage: " + this.firmwarePackage.getInfo().getVersionName());

        // Lets Cordova route the activity result back to this plugin's onActivityResult;
        // handleUpgradeResult resets it to null.
        cordova.setActivityResultCallback(this);

        // The upgrade activity returns the resulting lock state.
        cordovaActivity.startActivityForResult(
            FirmwareUpgradeActivity.createIntent(cordovaActivity, firmwareId, physicallockId, ownerId,
                this.firmwarePackage), RESULT__UPGRADE_FIRMWARE);

        // Cleared right after launch, so the next upgrade needs a new download.
        this.firmwarePackage = null;
    }

    /**
     * Handles the ui return of the upgrade.
     *
     * @param resultCode the UI result
     * @param intent  the result intent carrying the LockState.
     */
    private void handleUpgradeResult(final int resultCode, final Intent intent) {

        // The slot is freed before any check, so every outcome, even an error, allows the next
        // upgrade.
        CallbackContext callbackContext = this.upgradeFirmwareCB;
        this.upgradeFirmwareCB = null;

        cordova.setActivityResultCallback(null);
        if (callbackContext == null) {
            Log2.error(LOG_TAG, "callback not available");
            return;
        }

        // Any result other than RESULT_OK, for example the user backing out, is reported as
        // canceled.
        if (resultCode != Activity.RESULT_OK) {
            callbackContext.error("sync was canceled");
            return;
        }

        LockState state = FirmwareUpgradeActivity.lockStateFromResult(intent);
        if (state == null) {
            callbackContext.error("invalid result");
            return;
        }

        // The lock state is serialized to JSON text and then parsed into a JSONObject, so Cordova
        // sends it as an object and not as a string.
        String lockStateJson = JsonSerialization.toJson2(state);

        try {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject(lockStateJson)));
        } catch (JSONException ex) {
            Log2.error(LOG_TAG, "can't parse lockstate result", ex);
            callbackContext.error("can't parse lockstate result");
        }
    }

    /**
     * Replaces any handler set before; only one is held at a time.
     */
    public void setSignInHandler(Function<Boolean, Boolean, Exception> handler) {
        this.signInHandler = handler;
    }

    public void removeSignInHandler() {
        this.signInHandler = null;
    }

    /**
     * Admin-menu actions registered as a second dispatcher; as an inner class it reaches the outer
     * plugin's cordova interface.
     */
    class AndroidDevicePluginDelegation extends ActionDispatcher {

        private static final String ACTION__GO_TO_ADMIN_MENU = "action__go_to_admin_menu";
        private static final String ACTION__IS_ADMIN_MENU_AVAILABLE = "action__is_admin_menu_available";

        public AndroidDevicePluginDelegation() {
            final AndroidDevicePluginDelegation _this = this;
            registerSyncAction(ACTION__GO_TO_ADMIN_MENU, context -> _this.goToAdminMenu(context));
            registerSyncAction(ACTION__IS_ADMIN_MENU_AVAILABLE,() -> _this.isAdminMenuAvailable());
        }

        private Void goToAdminMenu(final CommandContext context) {
            // The first argument is a boolean flag passed on to the admin screen's intent.
            boolean demoApp = context.getFirstObject(Boolean.class);
            TapkeyDevicePlugin.this.cordova.getActivity().startActivity(
                    AdminActivity.createIntent(TapkeyDevicePlugin.this.cordova.getActivity(), demoApp));
            return null;
        }

        private Boolean isAdminMenuAvailable() {
            // Always reports the menu as available.
            return true;
        }
    }
}
