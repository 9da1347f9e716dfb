/*
 * Registers a UserSettingsBridge over the app's getBleService and getTagService results as this
 * Cordova plugin's dispatcher; the cast requires the application to be an App.
 */
package net.dalsalix.mc.cordovaplugins;

import net.dalsalix.app.App;
import net.dalsalix.mc.bridge.UserSettingsBridge;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class UserSettingsPlugin extends CDVPlugin {
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        final App app = (App) cordova.getActivity().getApplication();
        final UserSettingsBridge bridge = new UserSettingsBridge(app.getBleService(), app.getTagService());
        delegate(bridge);
    }
}
