package net.dalsalix.mc.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private static String routed(Intent intent) {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
    }

    private static Intent ndef(String uri) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(uri));
    }

    @Test
    public void routesTheLaunchAndEachTagToItsScreen() {
        assertEquals(MainWebViewActivity.class.getName(), routed(new Intent(Intent.ACTION_MAIN)));
        assertEquals(TriggerLockActivity.class.getName(), routed(ndef("https://nfc.dalsalix.net/l/AAEC")));
        // a card needs a signed-in user; nobody is signed in here
        assertEquals(MainWebViewActivity.class.getName(), routed(ndef("https://nfc.dalsalix.net/c/0102")));
    }

    @Test
    public void withoutPlayServicesOnlyTheMissingScreenStarts() {
        GoogleApiAvailability.getInstance().setAvailability(ConnectionResult.SERVICE_MISSING);
        try {
            assertEquals(GooglePlayServiceMissingActivity.class.getName(), routed(new Intent(Intent.ACTION_MAIN)));
        } finally {
            GoogleApiAvailability.getInstance().setAvailability(ConnectionResult.SUCCESS);
        }
    }
}
