/*
 * Shared base for device-state providers: it fetches the server config over REST, pushes the
 * config's server time into the shared clock, and derives a client-version status by comparing
 * config thresholds with the version a subclass reports. Network, Bluetooth and location-enabled
 * states reach observers through three subjects created in the constructor, while subclasses
 * supply the Bluetooth and location readings through abstract hooks. A ProviderHandle subclass
 * starts a provider via startup, which first publishes the current network state and then asks the
 * subclass to refresh Bluetooth state.
 */
package net.dalsalix.mc.ble2;

import java.util.Locale;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.http.RequestSender;
import net.dalsalix.mc.http.RestRequest;
import net.dalsalix.mc.model.BluetoothState;
import net.dalsalix.mc.model.Config;
import net.dalsalix.mc.model.NetworkState;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Subject;

public abstract class BaseStatusProvider implements DeviceStateProvider
{
    private final static String TAG = BaseStatusProvider.class.getSimpleName();

    protected final ApiUrls urls;
    protected final RequestSender requestExecutor;
    protected final ClockOffset clock;
    /**
     * Last value passed to setBluetoothState and returned by getBluetoothState; null until a
     * subclass sets one.
     */
    private BluetoothState bluetoothState;
    protected Subject<NetworkState> networkStateHolder;
    protected Subject<BluetoothState> bluetoothStateHolder;
    /**
     * Carries the location-enabled flag; in this class it is published only from onStart.
     */
    protected Subject<Boolean> booleanStateHolder;

    public BaseStatusProvider(
        ApiUrls urls,
        RequestSender requestExecutor,
        ClockOffset clock)
    {
        this.urls = urls;
        this.requestExecutor = requestExecutor;
        this.clock = clock;
        this.networkStateHolder = new Subject<>();
        this.bluetoothStateHolder = new Subject<>();
        this.booleanStateHolder = new Subject<>();
    }

    /**
     * Builds a language tag from a locale: the language alone when the country is null or empty,
     * otherwise language and country joined by a hyphen, so language en with country US gives
     * en-US. A null locale yields null.
     */
    private static String formatLocale(Locale locale)
    {
        if (locale == null)
        {
            return null;
        }
        String result = locale.getLanguage();
        String country = locale.getCountry();
        if ((country == null) || ("".equals(locale.getCountry())))
        {
            return result;
        }
        return result + "-" + country;
    }


    /* Hook. */
    protected abstract int getCurrentClientVersion();

    /**
     * Checks the oldest-supported threshold before the warning threshold, so a client below both
     * gets CLIENT_TOO_OLD rather than a suggestion. Example: oldest 5, warn 8, current 6 gives
     * CLIENT_UPDATE_SUGGESTED; current 8 gives CLIENT_VERSION_OK, since being equal to a threshold
     * passes it.
     */
    private ClientVersionStatus checkClientVersion(Config config)
    {
        if (config.getOldestSupportedClientVersion() > this.getCurrentClientVersion()) {
            return ClientVersionStatus.CLIENT_TOO_OLD;
        }
        if (config.getWarnClientsBeforeVersion() > this.getCurrentClientVersion()) {
            return ClientVersionStatus.CLIENT_UPDATE_SUGGESTED;
        }
        return ClientVersionStatus.CLIENT_VERSION_OK;
    }

    /**
     * Null-tolerant and returns its input unchanged, so it can sit directly in a promise chain.
     */
    private Config syncClock(Config config)
    {
        if ((config != null) && (config.getNow() != null)) {
            this.clock.setServerTime(config.getNow());
        }
        return config;
    }

    private Promise<Config> requestConfig(CancellationToken cancellationToken)
    {
        String url = this.urls.configUrl();
        return this.requestExecutor.sendRequest(url, RestRequest.HttpMethod.GET, null, Config.class, cancellationToken);
    }

    /**
     * Order matters: network state is published before the subclass refreshes Bluetooth. Returns
     * this so ProviderHandle can hand the provider out as a DeviceStateProvider.
     */
    private BaseStatusProvider startup()
    {
        this.reset();
        this.updateBluetoothState();
        return this;
    }

    @Override
    public Promise<Config> getConfig(CancellationToken cancellationToken)
    {
        final BaseStatusProvider self = this;
        // Every config fetch also syncs the clock, so getClientVersionStatus keeps server time
        // current as a side effect.
        return requestConfig(cancellationToken).then(config -> {
            return self.syncClock(config);
        });
    }

    @Override
    public void reset()
    {
        Log2.debug(TAG,"#1790: network state changed. inform observer");
        // Re-publishes whatever getNetworkState currently reports, so observers receive the
        // present value rather than a change.
        this.networkStateHolder.publish(this.getNetworkState());
    }

    protected void setBluetoothState(BluetoothState newState)
    {
        // The field is set before publishing, so anything reached through the publish that calls
        // getBluetoothState sees the new value.
        this.bluetoothState = newState;
        this.bluetoothStateHolder.publish(newState);
    }

    @Override
    public void setNetworkState(NetworkState networkState)
    {
        Log2.debug(TAG ,"#1790: network state changed. inform observer");
        // Only publishes; the value is not stored in this class.
        this.networkStateHolder.publish(networkState);
    }

    @Override
    public Promise<ClientVersionStatus> getClientVersionStatus(CancellationToken cancellationToken)
    {
        final BaseStatusProvider self = this;
        // No caching: each call makes a fresh config request.
        return getConfig(cancellationToken).then(config -> {
            return self.checkClientVersion(config);
        });
    }


    @Override
    public BluetoothState getBluetoothState() {
        return this.bluetoothState;
    }

    @Override
    public Observable<NetworkState> observeNetworkState() {
        return this.networkStateHolder.asObservable();
    }

    @Override
    public Observable<BluetoothState> observeBluetoothState() {
        return this.bluetoothStateHolder.asObservable();
    }

    @Override
    public Observable<Boolean> observeLocationEnabled()
    {
        return booleanStateHolder.asObservable();
    }

    @Override
    public abstract Boolean isLocationEnabled();

    @Override
    public void onStart()
    {
        // The subclass hook is read at start time and the value pushed to location observers.
        Boolean locationEnabled = isLocationEnabled();
        booleanStateHolder.publish(locationEnabled);
    }

    @Override
    public String getLocale()
    {
        // Uses the JVM default locale at call time, so a later locale change shows up on the next
        // call.
        return formatLocale(Locale.getDefault());
    }

    /* Hook. */
    @Override
    public abstract void updateBluetoothState();


    /**
     * Lets subclasses start a provider through the private startup method. Each startProvider call
     * repeats startup and so re-publishes state.
     */
    protected static abstract class ProviderHandle
    {
        private BaseStatusProvider provider;

        protected ProviderHandle(BaseStatusProvider provider)
        {
            this.provider = provider;
        }

        public DeviceStateProvider startProvider()
        {
            return provider.startup();
        }
    }
}
