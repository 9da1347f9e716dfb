/*
 * Routes each launch to the screen that should handle it, then closes itself. If Play services are
 * missing, it goes to GooglePlayServiceMissingActivity. An NDEF discovery intent whose URI
 * contains the card URI string opens SyncCardActivity in a fresh task; any other NDEF intent
 * triggers the lock. Every other launch, and a card tapped while no user is logged on, opens the
 * main web view.
 */
package net.dalsalix.mc.ui;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import net.dalsalix.app.R;
import net.dalsalix.mc.ble2.UserSession;
import net.dalsalix.mc.ui.command.DefaultCommand;

public class LauncherActivity extends ActionBarActivity
{
    private static final String tag = LauncherActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int playServiceStatus = availability.isGooglePlayServicesAvailable(getApplicationContext());
        if (playServiceStatus != ConnectionResult.SUCCESS) {
            startActivity(new Intent(this, GooglePlayServiceMissingActivity.class));
        } else {
            Intent intent = getIntent();
            Intent startActivityIntent = null;
            // Stays true for non-NFC launches, but those have no intent yet and reach the main
            // view through the null check.
            boolean isCard = true;

            if (intent != null && intent.getAction() != null && intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)){
                Uri data = intent.getData();

                     // A null URI counts as a lock, not a card.
                     if ((data == null || !data.toString().contains(getString(R.string.tk_tapkey_card_uri)))){
                         // the tag is a lock, trigger it
                         startActivityIntent = TriggerLockActivity.createIntent(this, intent);
                         isCard = false;
                     } else {
                         // create an intent for NFC to handle it.
                         startActivityIntent = SyncCardActivity.buildIntent(this, intent, new DefaultCommand(2));
                         startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                     }
            }

            // cards need a logged in user, if not redirect to the main page.
            UserSession session = getApp().getTagService();

            // Lock triggering does not depend on login; only cards are redirected when no user is
            // logged on.
            if (startActivityIntent == null ||
                (!session.isLoggedOn() && isCard))
            {
                startActivityIntent = MainWebViewActivity.createDefaultIntent(this);
                startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(startActivityIntent);
        }
        // Runs on every path, including the Play services one.
        finish();
    }
}
