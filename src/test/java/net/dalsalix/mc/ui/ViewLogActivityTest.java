package net.dalsalix.mc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;

import net.dalsalix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewLogActivityTest {

    private static String shownAfter(ViewLogActivity activity, int menuItem) throws InterruptedException {
        shadowOf(activity).clickMenuItem(menuItem);
        TextView log = activity.findViewById(R.id.log_textview);
        for (int i = 0; i < 250 && log.getText().toString().equals(activity.getString(R.string.log_read_log)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return log.getText().toString();
    }

    @Test
    public void showsTheDeviceLogClearsItAndMailsItAsAnAttachment() throws Exception {
        ViewLogActivity activity = Robolectric.buildActivity(ViewLogActivity.class).setup().get();
        Log.i("ViewLogActivityTest", "a line worth reading");

        assertTrue(shownAfter(activity, R.id.action_log_refresh).contains("a line worth reading"));
        assertFalse(shownAfter(activity, R.id.action_log_clear).contains("a line worth reading"));

        shadowOf(activity).clickMenuItem(R.id.action_log_send);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(mail.getAction()))
            mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("net.dalsalix.app.logattachments", attachments.get(0).getAuthority());
    }
}
