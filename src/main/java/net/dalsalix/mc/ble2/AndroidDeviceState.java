/*
 * Reports device capabilities and status on Android: whether Bluetooth LE exists and the adapter
 * is on, the location setting, the active network type and the Android ID. It also opens the
 * system Bluetooth and location settings screens. The constructor looks up the Bluetooth adapter
 * and the connectivity service once and keeps them in fields. The query methods then read those
 * fields on each call. Bluetooth state is passed to the base provider through setBluetoothState,
 * and the client version through getCurrentClientVersion. On API 21 and later the constructor also
 * registers a network callback that only logs connectivity events.
 */
package net.dalsalix.mc.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.common.R;
import net.dalsalix.mc.model.BluetoothState;
import net.dalsalix.mc.model.NetworkState;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.http.RequestSender;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.NetworkStateMapper;

public class AndroidDeviceState extends BaseStatusProvider implements DeviceStateProvider {

  /**
   * The only way to create an instance, since the constructor is private; it hands the new
   * provider to the base handle.
   */
  public static class AndroidDeviceStateFactory extends BaseStatusProvider.ProviderHandle {
    public AndroidDeviceStateFactory(
        Context context,
        ApiUrls url,
        RequestSender requestSender,
        ClockOffset clock) {
      super(new AndroidDeviceState(context, url, requestSender, clock));
    }
  }

  private final static String TAG = "p";

  private final Context context;

  private ConnectivityManager connectivityManager;
  /**
   * Parsed once from a string resource; a non-numeric value makes the constructor throw
   * NumberFormatException.
   */
  private final int tkVersionCode;

  /**
   * Stays null when BLE is absent, below API 18, or when no manager or adapter is available;
   * updateBluetoothState treats null as disabled.
   */
  private BluetoothAdapter bluetoothAdapter;

  private final boolean hasBle;

  private AndroidDeviceState(Context context, ApiUrls url, RequestSender requestSender, ClockOffset clock) {
    super(url, requestSender, clock);
    this.context = context;
    tkVersionCode = Integer.parseInt(context.getString(R.Strings.tk_version_code));

    final PackageManager packageManager = context.getPackageManager();
    this.hasBle = packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE);

    if (hasBle) {
      // API 21 and later get the adapter through BluetoothManager, API 18 to 20 through the static
      // default adapter, and below 18 no adapter is set even if the feature is reported.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      }
    }

    this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // The callback is registered only for networks with internet capability, and every override
    // only logs; the network state itself is read on demand by getNetworkState.
    if (connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          Log2.debug(TAG, "Network available: " + network);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
          Log2.debug(TAG, "Losing network: (" + network + ")" + " maxMsToLive: " + maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
          Log2.debug(TAG, "Lost network " + network);
        }

        @Override
        public void onUnavailable() {
          Log2.debug(TAG, "Connectivity unavailable");
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
          Log2.debug(TAG, "Network capabilities changed: (" + network + ") " + networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
          Log2.debug(TAG, "Link properties changed: " + linkProperties);
        }
      };
      connectivityManager.registerNetworkCallback(
          new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
          networkCallback);
    }
  }

  @Override
  public void updateBluetoothState() {
    final BluetoothState bluetoothState;

    // Order matters: missing BLE hardware is checked before adapter state, so a device without BLE
    // reports NO_BLE rather than disabled.
    if (!hasBle) {
      bluetoothState = BluetoothState.NO_BLE;
    } else if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
      bluetoothState = BluetoothState.BLUETOOTH_DISABLED;
    } else {
      bluetoothState = BluetoothState.BLUETOOTH_ENABLED;
    }

    setBluetoothState(bluetoothState);
  }

  @Override
  protected int getCurrentClientVersion() {
    return tkVersionCode;
  }

  @Override
  public Boolean isLocationEnabled() {
    boolean locationMode = false;
      // From API 19 any mode other than off counts as enabled; if the setting is missing, the
      // stack trace is printed and the method falls through to false.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        try {
          int locationSetting = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
          return locationSetting != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
          e.printStackTrace();
        }
      } else {
        // Before API 19 location is on when the allowed-providers list is non-empty; a null or
        // empty string means off.
        final String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        locationMode = !TextUtils.isEmpty(locationProviders);
      }
    return locationMode;
  }

  @Override
  public NetworkState getNetworkState() {
    Log2.debug(TAG, "#1790: start get network state");
    NetworkInfo activeNetwork = null;
    // A failure to query the service is logged and treated like having no active network, which
    // gives NO_CONNECTION.
    try {
      activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    } catch (Exception e) {
      Log2.error(TAG, "failed to get active network info: ", e);
    }
    // A network that is still connecting already counts as connected, so its type and subtype are
    // mapped instead of reporting NO_CONNECTION.
    boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

    final NetworkState state = isConnected ?
        NetworkStateMapper.toNetworkState(activeNetwork.getType(), activeNetwork.getSubtype())
        : NetworkState.NO_CONNECTION;

    if (activeNetwork == null) {
      Log2.debug(TAG, "couldn't acquire network state");
    }

    Log2.debug(TAG, "#1790: get network state: " + state.toString());
    return state;
  }

  @Override
  public boolean hasBle() {
    return hasBle;
  }

  @Override
  public Boolean canOpenBluetoothSettings() {
    // Always true, so callers can call openBluetoothSettings without a further check.
    return true;
  }

  @Override
  public Void openBluetoothSettings() {
    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    // NEW_TASK is needed to start an activity from a context that may not be an Activity; the
    // settings screen is also kept out of the recent apps list.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    context.startActivity(intent);
    return null;
  }

  @Override
  public String getDeviceSerial()
  {
    // Always returns null here.
    return null;
  }

  @Override
  public String getAndroidId()
  {
    // Any exception while reading the setting yields null instead of propagating.
    try
    {
      return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  @Override
  public Boolean needsRuntimePermission() {
    // True from API 23, where dangerous permissions are granted at run time.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  @Override
  public Void openLocationSettings() {
    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    context.startActivity(intent);
    return null;
  }
}
