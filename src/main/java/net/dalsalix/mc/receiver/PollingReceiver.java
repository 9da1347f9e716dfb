package net.dalsalix.mc.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.Closeable;

import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.service.NotificationPollingJobService;
import net.dalsalix.mc.service.PushNotificationService;
import net.dalsalix.mc.util.CloseAll;

/**
 * Alarm-driven polling receiver: each alarm starts PushNotificationService.
 */
public class PollingReceiver extends BroadcastReceiver {

    /**
     * Schedules a repeating alarm that triggers this receiver at the given interval.
     * Used where JobScheduler is not available.
     */
    private static Closeable scheduleAlarm(Context context, int intervalMS) {
        Intent intent = new Intent(context, PollingReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time.
        // Scheduling again replaces the earlier alarm, and cancelAlarm matches it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // A trigger time of 0 is already past, so the first alarm fires right away.
        // ELAPSED_REALTIME does not wake the device, and the interval may drift.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, intervalMS, pendingIntent);

        return () -> cancelAlarm(alarmManager, pendingIntent);
    }

    /**
     * Enables OS specific polling: JobScheduler on Android API 21 and onwards, alarms otherwise.
     * Also resets the server time whenever the system time is set.
     *
     * @param c The current context.
     */
    public static Closeable schedule(Context c, ClockOffset clockOffset, int intervalMSApi21, int intervalMSApiLegacy) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both paths also register the time-change receiver. CloseAll closes the polling and
            // the time receiver together. intervalMSApiLegacy is the only interval the alarm path
            // uses.
            return new CloseAll(NotificationPollingJobService.schedulePolling(c, intervalMSApi21, intervalMSApiLegacy),
                registerTimeReceiver(c, clockOffset));
        } else {
            return new CloseAll(scheduleAlarm(c, intervalMSApiLegacy), registerTimeReceiver(c, clockOffset));
        }
    }

    private static void cancelAlarm(AlarmManager alarmManager, PendingIntent pendingIntent) {
        alarmManager.cancel(pendingIntent);
    }

    private static void unregister(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    private static Closeable registerTimeReceiver(Context context, ClockOffset clockOffset) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
                    onTimeSet(context, clockOffset);
                }
            }
        };

        context.registerReceiver(receiver, intentFilter);
        return () -> unregister(context, receiver);
    }

    /**
     * Any manual clock change clears the server time, so the stored offset is not reused against
     * the new local time.
     */
    private static void onTimeSet(Context context, ClockOffset clockOffset) {
        // The local time has been set to something else. Reset the known server time.
        clockOffset.setServerTime(null);
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        c.startService(new Intent(c, PushNotificationService.class));
    }
}
