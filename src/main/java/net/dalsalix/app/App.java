package net.dalsalix.app;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.webkit.CookieSyncManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import net.dalsalix.mc.analytics.GoogleAnalyticsTracker;
import net.dalsalix.mc.async.AsyncStack;
import net.dalsalix.mc.ble.BleGattClient;
import net.dalsalix.mc.ble2.BleCardProtocol;
import net.dalsalix.mc.ble2.BleLockManager;
import net.dalsalix.mc.ble2.BleLockScanner;
import net.dalsalix.mc.ble2.CrashReporter;
import net.dalsalix.mc.ble2.CryptArtifactsRepository;
import net.dalsalix.mc.ble2.DeviceStateProvider;
import net.dalsalix.mc.ble2.ErrorMessageFormatter;
import net.dalsalix.mc.ble2.FirmwareManager;
import net.dalsalix.mc.ble2.IntentListenerHolder;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.ble2.NfcStateReceiver;
import net.dalsalix.mc.ble2.NfcStatusMonitor;
import net.dalsalix.mc.ble2.NfcStatusProvider;
import net.dalsalix.mc.ble2.NotificationPoller;
import net.dalsalix.mc.ble2.OwnerSettings;
import net.dalsalix.mc.ble2.PreferenceStore;
import net.dalsalix.mc.ble2.SettingsStore;
import net.dalsalix.mc.ble2.IntentListenerRegistry;
import net.dalsalix.mc.ble2.UserSession;
import net.dalsalix.mc.service.auth.Auth0IdentityProvider;
import net.dalsalix.mc.service.auth.IdentityProviderRegistry;
import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.fcm.CloudMessagingManager;
import net.dalsalix.mc.google.GoogleIdentityProvider;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.model.PreferencesControlConfig;
import net.dalsalix.mc.receiver.BluetoothStateReceiver;
import net.dalsalix.mc.receiver.ConnectivityReceiver;
import net.dalsalix.mc.receiver.LocationModeReceiver;
import net.dalsalix.mc.receiver.PollingReceiver;
import net.dalsalix.mc.tracing.RelayTransceiver;
import net.dalsalix.mc.ui.UserOwnerSelector;
import net.dalsalix.mc.ui.FirmwareUpgradeFromFileActivity;
import net.dalsalix.mc.ui.ViewLogActivity;

/**
 * Owns the single AppComponent built in onCreate, and most getters delegate to it. The NFC status
 * provider, updater and screen factory are created here instead. All getters return null before
 * onCreate.
 */
public class App extends Application implements ServiceProvider {
    private static final String TAG = "App";

    static {
        // Runs at class load, before onCreate and before any component is built.
        AsyncStack.enable();
    }

    private AppComponent component;
    private NfcStatusProvider nfcStatusProvider;
    private net.dalsalix.mc.ui.UserSession screenFactory;
    private IntentListenerRegistry updater;

    @Override
    public void onCreate() {
        super.onCreate();

        // WebView cookie syncing below API 21 needs CookieSyncManager created before first use.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(this);
        }

        // Must come first, since everything below reads services from the component.
        this.component = new ComponentBuilder()
            .withAuthorizer(new CloudMessagingManager())
            .withGateway(new GoogleAnalyticsTracker(this, R.string.tk_ga_trackingId))
            .build(this);

        registerPreferences(getComponent());

        // Identity providers are registered under string keys, chained on the value register
        // returns.
        getComponent().getEventSink()
            .registerIdentityProvider(
                "com.google",
                new GoogleIdentityProvider(
                    this,
                    component.getFileStore(),
                    component.getRequestChannel(false),
                    101))
            .registerIdentityProvider(
                "com.auth0",
                new Auth0IdentityProvider(
                    component.getReaderEvents(),
                    component.getClock()));

        this.nfcStatusProvider = new NfcStatusMonitor(this);

        // Install cookie handler.
        CookieManager manager = new CookieManager(
            component.getCookieStore(), CookiePolicy.ACCEPT_ALL);
        // Process-wide, so java.net HTTP connections use the persistent cookie store and accept
        // all cookies.
        CookieHandler.setDefault(manager);

        // Install crash handler.
        Thread.setDefaultUncaughtExceptionHandler(
            getComponent().getConnectionService().installHandler(
                Thread.getDefaultUncaughtExceptionHandler()));

        // Schedule polling job (every 8 hours).
        PollingReceiver.schedule(
            this,
            getComponent().getUpgradeStore(),
            1,
            28800000);

        NfcStateReceiver.register(this, nfcStatusProvider);

        ConnectivityReceiver.register(this, getComponent().getReaderEvents());
        BluetoothStateReceiver.register(this, getComponent().getReaderEvents());
        LocationModeReceiver.register(this, getComponent().getReaderEvents());

        // Instantiate update listener.
        updater = new IntentListenerHolder();
        screenFactory = new UserOwnerSelector(
            component.getTagService(),
            component.getSessionHandle());
    }

    private void openDeviceLogs(Object s) {
        Intent intent = new Intent(this, ViewLogActivity.class);
        // Needed because the activity is started from the Application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void onDebugToggled(Object s) {
        applyDebugFlags(s);
    }

    private void applyDebugFlags(Object s) {
        // null counts as disabled. A non-null value that is not a Boolean throws
        // ClassCastException.
        boolean enabled = s == null ? false : (boolean)s;
        BleGattClient.setDebugLogging(enabled);
        BleLockScanner.setVerbose(enabled);
        RelayTransceiver.setWrapEnabled(enabled);
    }

    private void openFirmwareUpgrade(Object s) {
        Intent intent = new Intent(this, FirmwareUpgradeFromFileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void registerPreferences(AppComponent component) {
        PreferenceStore store = component.getPreferences();
        store.addItem(new PreferencesControlConfig.PreferenceItem(
            "app.ble_debug_logging",
            "BLE debug logging",
            PreferencesControlConfig.PreferenceItemType.Boolean,
            this::onDebugToggled));
        store.addItem(new PreferencesControlConfig.PreferenceItem(
            "app.view_device_logs",
            "View Device Logs",
            PreferencesControlConfig.PreferenceItemType.Action,
            this::openDeviceLogs));
        store.addItem(new PreferencesControlConfig.PreferenceItem(
            "app.test_firmware_upgrade",
            "Test Firmware Upgrade",
            PreferencesControlConfig.PreferenceItemType.Action,
            this::openFirmwareUpgrade));
    }

    public UserSession getTagService() {
        return getComponent().getTagService();
    }

    public SettingsStore getSessionHandle() {
        return getComponent().getSessionHandle();
    }

    public OwnerSettings getBleService() {
        return getComponent().getBleService();
    }

    public LockCommandService getCrypto() {
        return getComponent().getCrypto();
    }

    public NfcStatusProvider getNfcStatusProvider() {
        return nfcStatusProvider;
    }

    public NotificationPoller getSessionFactory() {
        return getComponent().getSessionFactory();
    }

    public BleCardProtocol getDeviceService() {
        return getComponent().getDeviceService();
    }

    public ErrorMessageFormatter getStorage() {
        return getComponent().getStorage();
    }

    public CrashReporter getConnectionService() {
        return getComponent().getConnectionService();
    }

    public DeviceStateProvider getReaderEvents() {
        return getComponent().getReaderEvents();
    }

    public ApiUrls getFileStore() {
        return getComponent().getFileStore();
    }

    public CryptArtifactsRepository getAdapter() {
        return getComponent().getAdapter();
    }

    public FirmwareManager getKeys() {
        return getComponent().getKeys();
    }

    public IntentListenerRegistry getUpdater() {
        return updater;
    }

    public ClockOffset getUpgradeStore() {
        return getComponent().getUpgradeStore();
    }

    public BleLockManager getReaderDriver() {
        return getComponent().getReaderDriver();
    }

    public IdentityProviderRegistry getEventSink() {
        return getComponent().getEventSink();
    }

    public net.dalsalix.mc.ui.UserSession getScreenFactory() {
        return screenFactory;
    }

    @Override
    public AppComponent getComponent() {
        return component;
    }
}
