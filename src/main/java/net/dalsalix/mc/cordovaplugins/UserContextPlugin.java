/*
 * Registers a UserBridge, built from the application's getScreenFactory result, as this Cordova
 * plugin's dispatcher during initialize.
 */
package net.dalsalix.mc.cordovaplugins;

import net.dalsalix.app.App;
import net.dalsalix.mc.bridge.UserBridge;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class UserContextPlugin extends CDVPlugin {
    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);

        final App app = (App)cordova.getActivity().getApplication();
        delegate(new UserBridge(app.getScreenFactory()));
    }
}
