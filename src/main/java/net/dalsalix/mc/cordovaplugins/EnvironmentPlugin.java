/*
 * Collects device, build and connection details once, when the plugin initializes, into a
 * WebAppEnvironment. It then hands that object, together with the app's reader events, to an
 * EnvironmentBridge dispatcher. The values are not recomputed afterwards.
 */
package net.dalsalix.mc.cordovaplugins;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import net.dalsalix.app.App;
import net.dalsalix.app.R;
import net.dalsalix.mc.bridge.EnvironmentBridge;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.model.WebAppEnvironment;
import net.dalsalix.mc.util.Log2;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Retrieves and provides the current environment, including connection settings.
 */
public class EnvironmentPlugin extends CDVPlugin {
    private static final String LOG_TAG = EnvironmentPlugin.class.getSimpleName();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Activity activity = cordova.getActivity();

        App app = (App)activity.getApplication();
        // Supplies the API root URL placed in the environment below.
        ApiUrls fileStore = app.getFileStore();
        // results are not used; the calls are made for their side effects only
        app.getNfcStatusProvider();
        app.getStorage();
        String packageName = app.getPackageName();
        String versionDescriptor = activity.getString(R.string.tk_build_string);
        String appName = activity.getString(R.string.app_name);
        // The client id reported to the web layer is the tenant id taken from the app component.
        String clientId = app.getComponent().getTenantId();

        // If the package lookup fails, the error is logged and packageInfo stays null. That
        // selects the fallback values below instead of failing initialization.
        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log2.wtf(LOG_TAG, "Can't fetch PackageInfo for versionName", e);
        }

        // Joins versionName with the build number resource; for example, versionName "2.4" and
        // build number "117" give "2.4.117". Without packageInfo the string is "Unknown" and the
        // numeric code is 0.
        String buildNumber = packageInfo != null ? packageInfo.versionName + "." + activity.getString(R.string.tk_build_number) : "Unknown";
        int androidBuildNumber = packageInfo != null ? packageInfo.versionCode : 0;

        // Arguments are positional. The OS version combines the release name and the API level,
        // for example "13, 33".
        WebAppEnvironment environment = new WebAppEnvironment(
            "Android",
            Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT,
            fileStore.apiRootUrl(),
            clientId,
            "",
            versionDescriptor,
            buildNumber,
            androidBuildNumber,
            packageName,
            appName,
            "file:///android_asset/NOTICE.txt");

        // Delegate bridge actions to our dispatcher.
        delegate(new EnvironmentBridge(environment, app.getReaderEvents()));
    }
}
