/*
 * Shows the Play services error dialog for the current availability status and closes itself when
 * the dialog is dismissed. If the services turn out to be available, it logs an error and closes
 * at once.
 */
package net.dalsalix.mc.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import net.dalsalix.mc.util.Log2;

public class GooglePlayServiceMissingActivity extends Activity
{

    private static final String tag = GooglePlayServiceMissingActivity.class.getSimpleName();

    private void onDialogDismissed(DialogInterface dialog)
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int playServiceStatus = availability.isGooglePlayServicesAvailable(getApplicationContext());

        if (playServiceStatus == ConnectionResult.SUCCESS){
            Log2.error(tag, "GooglePlayServiceMissingActivity was started, but google play services are available!");
            finish();

        } else {
            // 200 is the request code the dialog uses for any activity it starts.
            Dialog dialog = availability.getErrorDialog(this, playServiceStatus, 200);
            dialog.setOnDismissListener(this::onDialogDismissed);
            dialog.show();
        }
    }
}
