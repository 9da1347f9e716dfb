/*
 * Collects app and device facts into a plain-text diagnostic report and answers lock-screen
 * questions. getSecurityLevel builds the report from private helpers. These read package info,
 * build constants, NFC features, the settings store and the first logged-in user. Missing values
 * show as "N.A." and a logged-out user as "Anonymous". isSupported and isEnabled query the
 * keyguard service on each call.
 */
package net.dalsalix.mc.ble2;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

import net.dalsalix.mc.model.User;
import net.dalsalix.mc.util.Log2;

public class EnvironmentInfo implements LockStateListener {

  private final static String TAG = "s";

  private Context context;
  private final PackageManager packageManager;
  private final String buildString;
  private SettingsStore buildConfig;
  private final UserSession userStore;
  private final DeviceStateProvider deviceState;

  public EnvironmentInfo(Application ctx, SettingsStore buildParameter, UserSession userStore,
                         DeviceStateProvider deviceState, String buildString) {
    this.context = ctx;
    this.packageManager = context.getPackageManager();
    this.buildConfig = buildParameter;
    this.userStore = userStore;
    this.deviceState = deviceState;
    this.buildString = buildString;
  }

  private boolean hasMifareSupport() {
    // A vendor-specific feature string, checked like any other system feature.
    return packageManager.hasSystemFeature("com.nxp.mifare");
  }

  private String getBuildFingerprint() {
    return Build.FINGERPRINT;
  }

  private String getMobileId2() {

    // When logged on, at least one user is assumed: an empty list makes get(0) throw
    // IndexOutOfBoundsException.
    if(!userStore.isLoggedOn()) {
      return "N.A.";
    }

    final List<User> users = userStore.getUsers();
    final User user = users.get(0); //just use the first user's mobile id

    return user.getMobileId();
  }

  private String getDeviceId() {
    String android_id = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    if(android_id == null)
      android_id = "N.A.";
    return android_id;
  }

  private boolean isTestMode() {
    return buildConfig.isTestMode();
  }

  private String getVersionName() {
    try {
      // Flags 0 asks only for basic package info; a missing package is logged and yields "N.A.".
      PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
      return packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log2.debug(getClass().getSimpleName(), "VersionName not found", e);
    }
    return "N.A.";
  }

  private String getVersionCode() {
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
      // The integer code is rendered as text so the report can show "N.A." on failure.
      return Integer.toString(packageInfo.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      Log2.debug(getClass().getSimpleName(), "VersionName not found", e);
    }
    return "N.A.";
  }

  private String getBuildString() {
    return buildString;
  }

  private String getPackageName() {
    return context.getPackageName();
  }

  private String getDeviceModel() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // Avoids repeating the maker: manufacturer "Maker" with model "Maker Z1" gives "Maker Z1", and
    // with model "Z1" also gives "Maker Z1". The check is case-sensitive.
    if (model.startsWith(manufacturer)) {
      return model;
    } else {
      return manufacturer + " " + model;
    }
  }

  private int getSdkVersion() {
    return android.os.Build.VERSION.SDK_INT;
  }

  private boolean isNfcEnabled() {
    // NfcAdapter.getDefaultAdapter(Context) needs API 10, so older devices report NFC as disabled.
    if (getSdkVersion() < Build.VERSION_CODES.GINGERBREAD_MR1) {
      return false;
    }
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
    return (adapter != null && adapter.isEnabled());
  }

  private String getAndroidRelease() {
    String rel = android.os.Build.VERSION.RELEASE;
    if (rel == null)
      rel = "N.A.";
    return rel;
  }

  private boolean supportsHce() {
    // Short-circuits, so the HCE feature is only queried from API 19.
    return (getSdkVersion() >= Build.VERSION_CODES.KITKAT && packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION));
  }

  private boolean supportsAar() {
    return (getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
  }

  private boolean supportsNfc() {
    if (getSdkVersion() < Build.VERSION_CODES.GINGERBREAD) {
      return false;
    }
    return packageManager.hasSystemFeature(PackageManager.FEATURE_NFC);
  }

  @Override
  public boolean isSupported() {
    KeyguardManager keyguardManager = (KeyguardManager) context
        .getSystemService(Context.KEYGUARD_SERVICE);

    // True while the keyguard restricts input, that is while the lock screen is showing.
    return keyguardManager.inKeyguardRestrictedInputMode();
  }

  @Override
  public boolean isEnabled() {
    KeyguardManager keyguardManager = (KeyguardManager) context
        .getSystemService(Context.KEYGUARD_SERVICE);

    // API 23 and later use isDeviceSecure. Older releases check the pattern setting first and,
    // when it is off or missing, fall back to isKeyguardSecure.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return keyguardManager.isDeviceSecure();
    } else {
      try {
        if (Settings.Secure.getInt(context.getContentResolver(),
            Settings.Secure.LOCK_PATTERN_ENABLED) == 1)
          return true;

      } catch (Settings.SettingNotFoundException e) {
        Log2.error(TAG, "failed check if device is protected", e);
      }
    }

    return keyguardManager.isKeyguardSecure();
  }

  @Override
  public String getSecurityLevel() {

    String status = "#####################\nEnvironment\n#####################\n\n";

    // Test mode gets a blank line after its banner, while production mode gets a single line
    // break.
    status += isTestMode() ? "   APP IS IN TEST MODE\n\n" : "Production Mode\n";

    status += "------ App Information ------" + "\n"
        + "VersionName: " + getVersionName() + "\n"
        + "VersionCode: " + getVersionCode() + "\n"
        + "BuildString: " + getBuildString() + "\n"
        + "PackageName: " + getPackageName() +"\n"
        + "User: " + getUserName() + "\n"
        + "MobileID: " + getMobileId2() + "\n"
        + "Locale: " + deviceState.getLocale();

    // The locale line has no line break of its own, so this pair ends it and adds a blank line.
    status += "\n\n";

    status += "------ Device Information ------" + "\n"
        + "DeviceID: " + getDeviceId() + "\n"
        + "Device: " + getDeviceModel() + "\n"
        + "Android Release: " +getAndroidRelease() + "\n"
        + "Android Build: " +getBuildFingerprint() + "\n"
        + "NFC support: " +supportsNfc() + "\n"
        + "NFC enabled: " +isNfcEnabled() + "\n"
        + "HCE Support: " + supportsHce() + "\n"
        + "AAR Support: " + supportsAar() + "\n"
        + "Mifare Support: " + hasMifareSupport() + "\n";

    return status;
  }

  public String getUserName() {
    if(!userStore.isLoggedOn()) {
      return "Anonymous";
    }

    final List<User> users = userStore.getUsers();
    // Same precondition as getMobileId2: being logged on with an empty user list throws.
    final User user = users.get(0); //just use the first user's mobile id

    return user.getIpUserName();
  }
}
