package net.dalsalix.app;

import net.dalsalix.mc.async.Scheduler;
import net.dalsalix.mc.ble2.AnalyticsListener;
import net.dalsalix.mc.ble2.BleLockManager;
import net.dalsalix.mc.ble2.CloudMessaging;
import net.dalsalix.mc.ble2.CryptArtifactsRepository;
import net.dalsalix.mc.ble2.DeviceStateProvider;
import net.dalsalix.mc.ble2.FirmwareManager;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.ble2.NotificationPoller;
import net.dalsalix.mc.ble2.OwnerSettings;
import net.dalsalix.mc.ble2.PreferenceStore;
import net.dalsalix.mc.ble2.ServiceComponent;
import net.dalsalix.mc.ble2.SettingsStore;
import net.dalsalix.mc.ble2.StatusProbe;
import net.dalsalix.mc.ble2.SyncManager;
import net.dalsalix.mc.ble2.UserSession;
import net.dalsalix.mc.service.auth.IdentityProviderRegistry;
import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.http.RequestSender;
import net.dalsalix.mc.storage.StorageProvider;

/**
 * Shared services. In the component built by ComponentBuilder, each getter returns the same
 * instance on every call.
 */
public interface ServiceLocator {
    UserSession getTagService();

    IdentityProviderRegistry getEventSink();

    SettingsStore getSessionHandle();

    PreferenceStore getPreferences();

    OwnerSettings getBleService();

    LockCommandService getCrypto();

    NotificationPoller getSessionFactory();

    DeviceStateProvider getReaderEvents();

    ApiUrls getFileStore();

    CryptArtifactsRepository getAdapter();

    FirmwareManager getKeys();

    ClockOffset getUpgradeStore();

    BleLockManager getReaderDriver();

    SyncManager getSequencer();

    StatusProbe getCookieManager();

    /**
     * true gives the executor that retries through the user session. false gives the plain JSON
     * executor.
     */
    RequestSender getRequestChannel(boolean isAuthenticationRequest);

    /**
     * May be null if no gateway was set on the builder.
     */
    AnalyticsListener getLegacyTransport();

    ServiceComponent getSecureChannel();

    StorageProvider getClock();

    String getTenantId();

    CloudMessaging getDescriptors();

    Scheduler getConfigStore();
}
