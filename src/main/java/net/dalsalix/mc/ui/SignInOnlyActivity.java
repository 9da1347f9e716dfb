/*
 * Opens the web UI at "#/login" and registers a sign-in handler on the device plugin in onCreate.
 * When the handler fires, whether or not sign-in succeeded, it removes itself from the plugin and
 * finishes the activity.
 */
package net.dalsalix.mc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.dalsalix.mc.cordovaplugins.TapkeyDevicePlugin;

/**
 * Activity that opens the Web UI login page and finishes once sign-in has completed.<br/>
 */
public class SignInOnlyActivity extends BaseActivity2
{

    public static Intent createIntent( Context context )
    {
        return new Intent( context, SignInOnlyActivity.class );
    }

    private Boolean onSignInCompleted(TapkeyDevicePlugin tapkeyDevicePlugin, Boolean wasSuccessful)
    {
        // Removing the handler before finishing keeps the plugin from holding a callback into this
        // finished activity.
        tapkeyDevicePlugin.removeSignInHandler();
        finish();

        return true;
    }

    @Override
    protected String getUrlSuffix() {
        return "#/login";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TapkeyDevicePlugin tapkeyDevicePlugin = getDevicePlugin();
        tapkeyDevicePlugin.setSignInHandler( wasSuccessful ->
            onSignInCompleted( tapkeyDevicePlugin, wasSuccessful ));
    }

}
