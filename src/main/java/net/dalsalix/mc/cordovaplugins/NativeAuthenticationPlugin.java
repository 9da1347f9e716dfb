package net.dalsalix.mc.cordovaplugins;

import net.dalsalix.app.App;
import net.dalsalix.mc.ble2.UserSession;
import net.dalsalix.mc.service.auth.IdentityProviderRegistry;
import net.dalsalix.mc.bridge.UserActions;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Cordova plugin for retrieving the User information for an user sign in.
 */
public class NativeAuthenticationPlugin extends CDVPlugin {
    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param view    The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView view) {
        super.initialize(cordova, view);

        // Part of the initialization. Use the user manager and the IdentityProvider registry
        // retrieved from the Cordova context
        App application = (App)cordova.getActivity().getApplication();
        // The application object must be an App, otherwise the cast above throws
        // ClassCastException. The user actions are built from the session and the identity
        // provider registry that the App holds.
        UserSession tagService = application.getTagService();
        IdentityProviderRegistry eventSink = application.getEventSink();

        // Delegate bridge actions to our dispatcher.
        delegate(new UserActions(tagService, eventSink));
    }
}
