/*
 * Listens for the system's Bluetooth adapter state broadcasts and asks a DeviceStateProvider to
 * update its Bluetooth state on each one. register builds a receiver filtered to
 * ACTION_STATE_CHANGED, registers it on the given Context and returns a Closeable; closing it
 * unregisters that receiver from the same Context. The caller owns the Closeable, and Android's
 * unregisterReceiver throws if the receiver is already unregistered, so it should be closed once.
 * onReceive updates the listener first and then logs the new state.
 */
package net.dalsalix.mc.receiver;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.Closeable;

import net.dalsalix.mc.ble2.DeviceStateProvider;
import net.dalsalix.mc.util.Log2;

public class BluetoothStateReceiver extends BroadcastReceiver {

    private static final String TAG = "a";

    private final Context context;
    /**
     * Notified on every matching broadcast, whatever the reported state.
     */
    private final DeviceStateProvider listener;
    private final NotificationManager notificationManager;

    /**
     * Creates a new Bluetooth state receiver.
     *
     * @param context  The current active Context.
     * @param listener Event listener for Bluetooth state changes.
     */
    public BluetoothStateReceiver(Context context, DeviceStateProvider listener) {
        this.context = context;
        this.listener = listener;
        this.notificationManager = (NotificationManager)context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /**
     * Registers a new Bluetooth state receiver.
     * Closing the returned Closeable unregisters the receiver.
     *
     * @param context  The current active Context.
     * @param listener Event listener for Bluetooth state changes.
     */
    public static Closeable register(Context context, DeviceStateProvider listener) {
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        BluetoothStateReceiver receiver = new BluetoothStateReceiver(context, listener);
        context.registerReceiver(receiver, intentFilter);
        // The lambda captures the exact Context and receiver instance, because Android unregisters
        // only the object that was passed to registerReceiver.
        return () -> unregister(context, receiver);
    }

    private static void unregister(Context context, BluetoothStateReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    @Override
    public void onReceive(Context aContext, Intent anIntent) {
        String action = anIntent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra yields BluetoothAdapter.ERROR, which matches no case below, so
            // nothing is logged, although the listener has already been updated.
            final int state = anIntent.getIntExtra(
                BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            // Runs before the switch and for every state, including TURNING_ON and TURNING_OFF;
            // the new state is not passed to the listener.
            this.listener.updateBluetoothState();

            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Log2.debug(TAG, "Bluetooth is off now");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log2.debug(TAG, "Turning Bluetooth on now");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log2.debug(TAG, "Bluetooth is on now");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log2.debug(TAG, "Turning Bluetooth off");
                    break;
            }
        }
    }
}
