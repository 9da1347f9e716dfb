/*
 * Cordova plugin that, when initialized, wraps the application's reader driver, crypto, reader
 * events and keys in a bridge BleLockPlugin and registers it.
 */
package net.dalsalix.mc.cordovaplugins;

import net.dalsalix.app.App;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class BleLockPlugin extends CDVPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        App application = (App)cordova.getActivity().getApplication();
        // The bridge type shares this class's simple name, hence the fully qualified name.
        net.dalsalix.mc.bridge.BleLockPlugin bleLock = new net.dalsalix.mc.bridge.BleLockPlugin(application.getReaderDriver(), application.getCrypto(), application.getReaderEvents(), application.getKeys());
        delegate(bleLock);
    }
}
