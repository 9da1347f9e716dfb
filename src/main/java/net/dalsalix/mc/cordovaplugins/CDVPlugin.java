/*
 * Base Cordova plugin that forwards JS actions and lifecycle events to the ActionDispatchers that
 * subclasses register through delegate. Each execute call wraps the callback in a fresh
 * CDVAndroidContext and offers it to the dispatchers in registration order until one claims the
 * action. Lifecycle callbacks reach every dispatcher before the Cordova base class, while activity
 * and permission results go to a PermissionRequester created in initialize.
 */
package net.dalsalix.mc.cordovaplugins;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.app.App;
import net.dalsalix.mc.async.PermissionRequester;
import net.dalsalix.mc.bridge.ActionDispatcher;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;

public class CDVPlugin extends CordovaPlugin {

    protected PermissionRequester tapkeyContext;

    protected final List<ActionDispatcher> delegationList = new ArrayList<>();

    /**
     * Initializes the dispatcher with the app's config store before listing it, so no listed
     * dispatcher receives an action uninitialized.
     */
    protected void delegate(ActionDispatcher dispatcher) {
        dispatcher.init(((App)cordova.getActivity().getApplication()).getComponent().getConfigStore());
        delegationList.add(dispatcher);
    }

    @Override
    public boolean execute(String action, String args, CallbackContext callbackContext) throws JSONException {

        CDVAndroidContext context = new CDVAndroidContext(callbackContext, args);
        // The first dispatcher whose invokeAction returns true wins and later ones are not asked,
        // so registration order settles overlaps.
        for(ActionDispatcher dispatcher : delegationList) {
            if(dispatcher.invokeAction(action, context)) {
                return true;
            }
        }

        // No dispatcher claimed the action, so Cordova's default handling decides the result.
        return super.execute(action, args, callbackContext);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Created here rather than at field initialization because its constructor reads the
        // cordova field.
        tapkeyContext = new CDVTapkeyContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards every activity result to the requester, which is still null if initialize never
        // ran.
        tapkeyContext.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        for(ActionDispatcher dispatcher : delegationList) {
            dispatcher.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause(boolean multitasking) {
        for(ActionDispatcher dispatcher : delegationList) {
            dispatcher.onPause();
        }
        super.onPause(multitasking);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);

        tapkeyContext.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume(boolean multitasking) {
        for(ActionDispatcher dispatcher : delegationList) {
            dispatcher.onResume();
        }
        super.onResume(multitasking);
    }

    @Override
    public void onStart() {
        for(ActionDispatcher dispatcher : delegationList) {
            dispatcher.onStart();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        for(ActionDispatcher dispatcher : delegationList) {
            dispatcher.onStop();
        }
        super.onStop();
    }

    /**
     * PermissionRequester which uses cordova methods to request permissions
     * and activity results.
     */
    private class CDVTapkeyContext extends PermissionRequester {

        public CDVTapkeyContext() {
            super(cordova.getActivity());
        }


        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            // Registers this plugin as the result callback, so Cordova routes the result to
            // onActivityResult above, which hands it back to the requester.
            cordova.setActivityResultCallback(CDVPlugin.this);
            super.startActivityForResult(intent, requestCode);
        }

        @Override
        public void requestPermissions(String permission, int requestCode) {

            // Goes through Cordova, so the answer returns via onRequestPermissionResult above.
            cordova.requestPermission(CDVPlugin.this, requestCode, permission);
        }
    }
}
