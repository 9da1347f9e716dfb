package net.dalsalix.app;

import android.app.Application;
import android.content.Context;

import java.net.CookieStore;

import net.dalsalix.mc.async.Scheduler;
import net.dalsalix.mc.async.Schedulers;
import net.dalsalix.mc.ble2.AnalyticsListener;
import net.dalsalix.mc.ble2.BleCardProtocol;
import net.dalsalix.mc.ble2.BleDeviceDetector;
import net.dalsalix.mc.ble2.BleLockManager;
import net.dalsalix.mc.ble2.BleLockScanner;
import net.dalsalix.mc.ble2.CardManager;
import net.dalsalix.mc.ble2.CloudMessaging;
import net.dalsalix.mc.ble2.CrashReporter;
import net.dalsalix.mc.ble2.ExceptionManager;
import net.dalsalix.mc.ble2.CryptArtifactsRepository;
import net.dalsalix.mc.ble2.CryptCommandExecutor;
import net.dalsalix.mc.ble2.DefaultCryptArtifactsRepository;
import net.dalsalix.mc.ble2.DeviceStateProvider;
import net.dalsalix.mc.ble2.EnvironmentInfo;
import net.dalsalix.mc.ble2.ErrorMessageFormatter;
import net.dalsalix.mc.ble2.ErrorMessageProvider;
import net.dalsalix.mc.ble2.FirmwareManager;
import net.dalsalix.mc.ble2.FirmwareRepositoryImpl;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.ble2.LockCommander;
import net.dalsalix.mc.ble2.LockStateListener;
import net.dalsalix.mc.ble2.NotificationPoller;
import net.dalsalix.mc.ble2.NotificationPollerImpl;
import net.dalsalix.mc.ble2.OwnerSettings;
import net.dalsalix.mc.ble2.OwnerSettingsStore;
import net.dalsalix.mc.ble2.PassThroughSenderImpl;
import net.dalsalix.mc.ble2.PreferenceControlStore;
import net.dalsalix.mc.ble2.PreferenceStore;
import net.dalsalix.mc.ble2.GrantRepository;
import net.dalsalix.mc.ble2.GrantRepositoryImpl;
import net.dalsalix.mc.ble2.ServiceComponent;
import net.dalsalix.mc.ble2.ServiceComponentImpl;
import net.dalsalix.mc.ble2.SettingsStore;
import net.dalsalix.mc.ble2.SettingsStoreImpl;
import net.dalsalix.mc.ble2.StatusProbe;
import net.dalsalix.mc.ble2.SyncManager;
import net.dalsalix.mc.ble2.UserSession;
import net.dalsalix.mc.ble2.UserSessionManager;
import net.dalsalix.mc.service.auth.IdentityProviderRegistry;
import net.dalsalix.mc.service.auth.IdentityProviderRegistryImpl;
import net.dalsalix.mc.ble2.AndroidDeviceState.AndroidDeviceStateFactory;
import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.common.R;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.http.AsyncRequestExecutor;
import net.dalsalix.mc.http.AuthRetryExecutor;
import net.dalsalix.mc.http.CookieHeaderProvider;
import net.dalsalix.mc.http.HttpRequestExecutor;
import net.dalsalix.mc.http.Interceptors;
import net.dalsalix.mc.http.JsonRequestExecutor;
import net.dalsalix.mc.http.LoggingExecutor;
import net.dalsalix.mc.http.PathUrlBuilder;
import net.dalsalix.mc.http.PersistentCookieStore;
import net.dalsalix.mc.http.RequestInterceptor;
import net.dalsalix.mc.http.RequestSender;
import net.dalsalix.mc.http.UrlConnectionExecutor;
import net.dalsalix.mc.storage.AppStorage;
import net.dalsalix.mc.storage.StorageProvider;
import net.dalsalix.mc.tracing.ConnectionFactory;
import net.dalsalix.mc.tracing.RelayTransceiver;
import net.dalsalix.mc.tracing.WebSocketChannelFactory;

/**
 * Builds the service graph once per call to build. Unset fields fall back to resource strings or
 * the default scheduler, and only gateway and authorizer have setters here.
 */
public class ComponentBuilder  {
    private String tenantId;
    private String serviceBaseUri;
    private String bleServiceUuid;
    private Scheduler config;
    private CloudMessaging authorizer;
    private AnalyticsListener gateway;
    private RequestInterceptor clientInfo;
    private javax.net.ssl.SSLContext sslContext;

    /**
     * Integer.parseInt throws NumberFormatException if the version code resource is not a decimal
     * integer.
     */
    private RequestInterceptor createClientInfo(Context context) {
        return Interceptors.clientInfoInterceptor(
            "Android",
            android.os.Build.VERSION.RELEASE + ", " + android.os.Build.VERSION.SDK_INT,
            context.getPackageName(),
            Integer.parseInt(context.getString(R.Strings.tk_version_code)),
            "native");
    }

    public AppComponent build(Application application) {

        String tenantId = this.tenantId != null ? this.tenantId : application.getString(R.Strings.tk_tenantId);

        String serviceBaseUri = this.serviceBaseUri != null
            ? this.serviceBaseUri
            : application.getString(R.Strings.tk_serviceBaseProdUri);

        String bleServiceUuid = this.bleServiceUuid != null
            ? this.bleServiceUuid
            : application.getResources().getString(R.Strings.tk_ble_service_uuid);

        Scheduler configStore = config != null ? config : Schedulers.defaultScheduler();

        // May be null if withAuthorizer was not called. It is passed on as is.
        CloudMessaging authorizer = this.authorizer;

        // Create low-level services.
        ClockOffset clock = new ClockOffset();
        StorageProvider storage = new AppStorage(application);

        // Create cookie services.
        CookieStore cookieStore = new PersistentCookieStore(storage);
        CookieHeaderProvider cookieHeaderProvider = new CookieHeaderProvider(cookieStore);

        // Create Http services.
        SettingsStoreImpl settingsStore = new SettingsStoreImpl(storage);
        // The test base URI is always taken from resources, whatever serviceBaseUri is.
        ApiUrls tentantApi= new ApiUrls(
            settingsStore,
            serviceBaseUri,
            application.getString(R.Strings.tk_serviceBaseTestUri),
            tenantId,
            PathUrlBuilder::new);

        WebSocketChannelFactory connectionFactory = new WebSocketChannelFactory(sslContext);
        HttpRequestExecutor baseExecutor = new HttpRequestExecutor(new LoggingExecutor(new UrlConnectionExecutor(sslContext)));
        RequestInterceptor clientInfo = createClientInfo(application);

        // The built-in client info interceptor is applied first, and an optional extra one wraps
        // it.
        ConnectionFactory decoratedConnectionFactory = Interceptors.withInterceptor(connectionFactory, clientInfo);
        AsyncRequestExecutor decoratedBaseExecutor = Interceptors.withAsyncInterceptor(baseExecutor, clientInfo);

        if (this.clientInfo != null) {
            decoratedConnectionFactory = Interceptors.withInterceptor(decoratedConnectionFactory, this.clientInfo);
            decoratedBaseExecutor = Interceptors.withAsyncInterceptor(decoratedBaseExecutor, this.clientInfo);
        }

        // Cookie headers are added here only to the connection factory, not to the HTTP executor
        // chain.
        decoratedConnectionFactory = Interceptors.withInterceptor(decoratedConnectionFactory, cookieHeaderProvider.headers());

        RelayTransceiver relayTransceiver = new RelayTransceiver(cookieHeaderProvider, decoratedConnectionFactory);

        // Has no auth retry. The reader events and the session manager need an executor before
        // tagService exists, and the retrying executor depends on tagService.
        RequestSender unauthenticatedTransceiver = new JsonRequestExecutor(decoratedBaseExecutor);

        // create reader events
        DeviceStateProvider readerEvents = new AndroidDeviceStateFactory(
            application, tentantApi, unauthenticatedTransceiver, clock).startProvider();

        UserSessionManager tagService = new UserSessionManager(
            storage,
            cookieHeaderProvider,
            tentantApi,
            unauthenticatedTransceiver,
            authorizer,
            readerEvents);

        OwnerSettings bleService = new OwnerSettingsStore(
            storage,
            tagService);

        // Create request router.
        RequestSender transceiver = new JsonRequestExecutor(
            new AuthRetryExecutor(
                decoratedBaseExecutor,
                tagService));
        GrantRepository requestRouter = new GrantRepositoryImpl(tentantApi, transceiver);

        // Create crypt artifacts repository.
        CryptArtifactsRepository adapter = new DefaultCryptArtifactsRepository(
            clock,
            storage,
            tentantApi,
            transceiver,
            tagService.observeUser(),
            tagService);

        // Create crypt lock service.
        CryptCommandExecutor cryptService = new CryptCommandExecutor(
            clock,
            this.gateway,
            tagService,
            adapter);

        PassThroughSenderImpl bleTransport = new PassThroughSenderImpl(
            tentantApi, transceiver);
        ServiceComponent secureSession = new ServiceComponentImpl(
            tentantApi, transceiver);
        CrashReporter connectionService = new ExceptionManager(
            application, settingsStore, tagService, application.getString(R.Strings.tk_build_string));
        LockStateListener linkService = new EnvironmentInfo(
            application,
            settingsStore, tagService, readerEvents,
            application.getString(R.Strings.tk_build_string));
        LockCommandService crypto = new LockCommander(
            linkService, this.gateway, settingsStore, cryptService, bleTransport, tentantApi,
            clock, relayTransceiver, adapter);

        NotificationPoller sessionFactory = new NotificationPollerImpl(
            transceiver,
            tentantApi,
            clock,
            tagService,
            adapter);
        SyncManager sequencer = new SyncManager(readerEvents, sessionFactory, authorizer);
        FirmwareManager keys = new FirmwareRepositoryImpl(
            tentantApi,
            transceiver);
        BleCardProtocol deviceService = new CardManager(
            application, tentantApi, transceiver, tagService, requestRouter, relayTransceiver);
        ErrorMessageFormatter storageProvider = new ErrorMessageProvider(
            application);
        BleLockManager readerDriver = new BleLockScanner(
            clock,
            settingsStore,
            new BleDeviceDetector(application),
            bleServiceUuid,
            readerEvents);

        IdentityProviderRegistry providerRegistry = new IdentityProviderRegistryImpl(tagService);
        PreferenceControlStore prefStore = new PreferenceControlStore(settingsStore);

        // The component captures the locals above, so every getter returns the same instance.
        // getSessionManager is not part of the interface.
        AppComponent component = new AppComponent() {
            public UserSessionManager getSessionManager() {
                return tagService;
            }

            @Override
            public UserSession getTagService() {
                return getSessionManager();
            }

            @Override
            public SettingsStore getSessionHandle() {
                return settingsStore;
            }

            @Override
            public PreferenceStore getPreferences() {
                return prefStore;
            }

            @Override
            public OwnerSettings getBleService() {
                return bleService;
            }

            @Override
            public LockCommandService getCrypto() {
                return crypto;
            }

            @Override
            public NotificationPoller getSessionFactory() {
                return sessionFactory;
            }

            @Override
            public BleCardProtocol getDeviceService() {
                return deviceService;
            }

            @Override
            public ErrorMessageFormatter getStorage() {
                return storageProvider;
            }

            @Override
            public CrashReporter getConnectionService() {
                return connectionService;
            }

            @Override
            public DeviceStateProvider getReaderEvents() {
                return readerEvents;
            }

            @Override
            public ApiUrls getFileStore() {
                return tentantApi;
            }

            @Override
            public CryptArtifactsRepository getAdapter() {
                return adapter;
            }

            @Override
            public FirmwareManager getKeys() {
                return keys;
            }

            @Override
            public net.dalsalix.mc.clock.ClockOffset getUpgradeStore() {
                return clock;
            }

            @Override
            public BleLockManager getReaderDriver() {
                return readerDriver;
            }

            @Override
            public SyncManager getSequencer() {
                return sequencer;
            }

            @Override
            public LockStateListener getLinkService() {
                return linkService;
            }

            @Override
            public CookieStore getCookieStore() {
                return cookieStore;
            }

            @Override
            public StatusProbe getCookieManager() {
                // The same cookieHeaderProvider used for the connection headers.
                return cookieHeaderProvider;
            }

            @Override
            public RequestSender getRequestChannel(boolean authenticate) {
                return authenticate ? transceiver : unauthenticatedTransceiver;
            }

            @Override
            public AnalyticsListener getLegacyTransport() {
                // Reads the field on every call, so a later withGateway changes what this returns.
                return ComponentBuilder.this.gateway;
            }

            @Override
            public ServiceComponent getSecureChannel() {
                return secureSession;
            }

            @Override
            public StorageProvider getClock() {
                return storage;
            }

            @Override
            public String getTenantId() {
                return tenantId;
            }

            @Override
            public CloudMessaging getDescriptors() {
                return authorizer;
            }

            @Override
            public Scheduler getConfigStore() {
                return configStore;
            }

            @Override
            public IdentityProviderRegistry getEventSink() {
                return providerRegistry;
            }
        };
        // Runs after the component exists, because the items are registered against it.
        prefStore.registerItems(component);

        return component;
    }

    /**
     * Has effect only if called before build, except for getLegacyTransport, which reads the field
     * live.
     */
    public ComponentBuilder withGateway(AnalyticsListener gateway) {
        this.gateway = gateway;
        return this;
    }

    public ComponentBuilder withAuthorizer(CloudMessaging authorizer) {
        this.authorizer = authorizer;
        return this;
    }
}
