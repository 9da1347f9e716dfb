/*
 * Hosts a Cordova web view. On creation it initialises Cordova and clears the view's cache and
 * history. It then loads the frontend_redirect resource, or the bundled asset index page when that
 * resource is empty, with the subclass's suffix appended.
 */
package net.dalsalix.mc.ui;

import android.os.Bundle;
import android.util.Base64;

import net.dalsalix.app.App;
import net.dalsalix.app.R;
import net.dalsalix.mc.cordovaplugins.TapkeyDevicePlugin;

import org.apache.cordova.CordovaActivity;

public abstract class BaseActivity2 extends CordovaActivity {
    protected static final String TAG = "b";

    private App app;

    protected abstract String getUrlSuffix();

    /**
     * Re-encodes standard Base64 as URL-safe without line breaks, so '+' and '/' become '-' and
     * '_'. Invalid input makes decode throw IllegalArgumentException.
     */
    protected String encodeBase64(String source){
        byte[] decodedBytes = Base64.decode(source, Base64.DEFAULT);
        return Base64.encodeToString(decodedBytes, Base64.URL_SAFE | Base64.NO_WRAP);

    }
    protected App getApp(){
        return this.app;
    }
    protected TapkeyDevicePlugin getDevicePlugin(){
        return (TapkeyDevicePlugin) super.appView.getPluginManager().getPlugin("tpky.plugins.tapkeyDevice");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();

        String appUri = this.getString(R.string.frontend_redirect);
        if (appUri.isEmpty()) {
            appUri = "file:///android_asset/www/index.html";
        }

        // getApp returns null until this assignment in onCreate.
        this.app = (App)this.getApplication();

        appView.clearCache(false);
        appView.clearHistory();

        super.loadUrl(appUri + getUrlSuffix());

    }
}
