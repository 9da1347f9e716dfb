/*
 * Registers a PreferencesBridge over the application component's preferences as this Cordova
 * plugin's dispatcher, so the web layer reaches those preferences through it.
 */
package net.dalsalix.mc.cordovaplugins;

import net.dalsalix.app.App;
import net.dalsalix.mc.bridge.PreferencesBridge;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class TestToolsPlugin extends CDVPlugin {
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova,webView);

        final App app = (App)cordova.getActivity().getApplication();
        delegate(new PreferencesBridge(app.getComponent().getPreferences()));
    }
}
