/*
 * Cordova plugin that, when initialized, builds one AnalyticsActions dispatcher from the
 * application's service locator and registers it, so every action sent to this plugin is offered
 * to that dispatcher.
 */
package net.dalsalix.mc.cordovaplugins;

import net.dalsalix.app.App;
import net.dalsalix.app.ServiceLocator;
import net.dalsalix.mc.bridge.AnalyticsActions;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class AnalyticsPlugin extends CDVPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        App application = (App)cordova.getActivity().getApplication();
        ServiceLocator serviceLocator = application.getComponent();
        delegate(new AnalyticsActions(serviceLocator.getLegacyTransport()));
    }
}
