package net.dalsalix.mc.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Delayed finishing and restarting of activities, on the main thread.
 */
public class ActivityUtils
{
    public static void finishDelayed(final Activity activity, int delayMillis)
    {
        new Handler(Looper.getMainLooper()).postDelayed(activity::finish, delayMillis);
    }

    /**
     * Starts the activity again with its own intent and finishes the running instance.
     */
    public static void restartWithDelay(final Activity activity, long delayMillis)
    {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            activity.startActivity(activity.getIntent());
            activity.finish();
        }, delayMillis);
    }
}
