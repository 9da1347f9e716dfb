package net.dalsalix.mc.ui;

import android.app.Activity;
import android.widget.Toast;

import net.dalsalix.app.App;
import net.dalsalix.app.R;

/**
 * Used to make the Application object easily accessible. Shows a hint when running in test mode.
 */
public class ActionBarActivity extends Activity {
    public App getApp() {
        return (App) getApplication();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every onStart, so the toast reappears each time the activity returns to the
        // foreground.
        if (getApp().getSessionHandle().isTestMode()) {
            Toast.makeText(this, R.string.test_mode, Toast.LENGTH_SHORT).show();
        }
    }
}
