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

    /**
     * The crash reporter runs logcat without waiting for it, so a clear may land after a later
     * read; the screen is refreshed until it shows the expected state.
     */
    private static boolean showsLineAfter(ViewLogActivity activity, int menuItem, boolean expected) throws InterruptedException {
        boolean shown = shownAfter(activity, menuItem).contains(LINE);
        for (int i = 0; i < 20 && shown != expected; i++) {
            if (expected)
                Log.i("ViewLogActivityTest", LINE);
            shown = shownAfter(activity, R.id.action_log_refresh).contains(LINE);
        }
        return shown;
    }

    private static final String LINE = "a line worth reading";

    @Test
    public void showsTheDeviceLogClearsItAndMailsItAsAnAttachment() throws Exception {
        ViewLogActivity activity = Robolectric.buildActivity(ViewLogActivity.class).setup().get();
        Log.i("ViewLogActivityTest", LINE);

        assertTrue(showsLineAfter(activity, R.id.action_log_refresh, true));
        assertFalse(showsLineAfter(activity, R.id.action_log_clear, false));

        shadowOf(activity).clickMenuItem(R.id.action_log_send);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(mail.getAction()))
            mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("net.dalsalix.app.logattachments", attachments.get(0).getAuthority());
    }
}
