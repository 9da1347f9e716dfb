/*
 * Registers for location mode change broadcasts and calls onStart on a DeviceStateProvider for
 * each one. register returns a Closeable that unregisters the same receiver instance from the same
 * Context.
 */
package net.dalsalix.mc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import java.io.Closeable;

import net.dalsalix.mc.ble2.DeviceStateProvider;

public class LocationModeReceiver extends BroadcastReceiver {

    private static final String TAG = ConnectivityReceiver.class.getSimpleName();

    private Context context;
    private DeviceStateProvider listener;

    /**
     * Creates a new location mode state receiver.
     *
     * @param context  The current active Context.
     * @param listener Event listener for location mode changes.
     */
    public LocationModeReceiver(Context context, DeviceStateProvider listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Closeable register(Context context, DeviceStateProvider listener) {
        return registerReceiver(new LocationModeReceiver(context, listener), context);
    }

    private static Closeable registerReceiver(LocationModeReceiver receiver, Context context) {
        IntentFilter intentFilter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
        context.registerReceiver(receiver, intentFilter);
        return () -> unregister(context, receiver);
    }

    private static void unregister(Context context, LocationModeReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's content is ignored; a null listener makes each broadcast a no-op.
        if (this.listener != null) {
            this.listener.onStart();
        }
    }
}
