package net.dalsalix.mc.cordovaplugins;

import net.dalsalix.app.App;
import net.dalsalix.mc.bridge.BleLockActions;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class BleLockPlugin extends CDVPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        App application = (App)cordova.getActivity().getApplication();
        // The dispatcher gets the application's reader driver, crypto provider, reader events and
        // keys. delegate() then initializes it with the config store.
        BleLockActions bleLock = new BleLockActions(application.getReaderDriver(), application.getCryptoProvider(), application.getReaderEvents(), application.getKeys());
        delegate(bleLock);
    }
}
