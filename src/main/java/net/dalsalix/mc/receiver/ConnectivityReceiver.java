/*
 * Watches connectivity and Wi-Fi state broadcasts with one receiver and pushes the outcome into a
 * DeviceStateProvider. register registers a single receiver object under two filters; the returned
 * Closeable removes both at once, since Android tracks registrations by receiver object. onReceive
 * compares the active network with the network carried in the intent. When the active one reports
 * disconnected while the intent's one is connected or connecting, it maps the intent network's
 * type and subtype to a NetworkState and sets it. Every other case resets the listener.
 */
package net.dalsalix.mc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.Closeable;

import net.dalsalix.mc.ble2.DeviceStateProvider;
import net.dalsalix.mc.model.NetworkState;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.NetworkStateMapper;

public class ConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG = "c";

    private Context context;
    private DeviceStateProvider listener;

    /**
     * Creates a new network state receiver.
     *
     * @param context  The current active Context.
     * @param listener Event listener for network state changes.
     */
    public ConnectivityReceiver(Context context, DeviceStateProvider listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Closeable register(Context context, DeviceStateProvider listener) {
        return registerReceivers(new ConnectivityReceiver(context, listener), context);
    }

    /**
     * The same receiver instance is registered for both actions, so one unregister call covers
     * both.
     */
    private static Closeable registerReceivers(ConnectivityReceiver receiver, Context context) {
        IntentFilter wifiIntentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);

        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        context.registerReceiver(receiver, wifiIntentFilter);
        return () -> unregister(context, receiver);
    }

    private static void unregister(Context context, ConnectivityReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Uses the Context passed to onReceive, not the stored field.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        NetworkInfo networkInfoActive;

        // Get network info of active network.
        try {
            // A null manager or an exception leaves networkInfoActive null, which skips the
            // override below and leads to reset.
            networkInfoActive = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        } catch (Exception e) {
            Log2.error(TAG, "failed to get active network info: ", e);
            networkInfoActive = null;
        }

        String debug = "";

        // The previous and new Wi-Fi state extras default to -1 when absent and feed only the
        // debug text.
        if (intent != null && WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            debug = "wifi state changed from " + intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1) + " to " + intent.getIntExtra
                (WifiManager.EXTRA_WIFI_STATE, -1);
            networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        }

        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            debug = "connectivity state changed; " +
                "failoverConnection: " + intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false) + ", " +
                "noConnectivity: " + intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        }

        NetworkState state = null;

        // The active network may be reported as disconnected while the network from the intent is connected.
        // In that case, use the state of the network from the intent.
        if (networkInfo != null && networkInfoActive != null && !networkInfoActive.isConnectedOrConnecting() && networkInfo.isConnectedOrConnecting()) {
            Log2.debug(TAG, "#1790 - Android returns network disconnected, however, network is actually connected. Setting state so this can be handled.");

            state = NetworkStateMapper.toNetworkState(networkInfo.getType(), networkInfo.getSubtype());
        }

        Log2.debug(TAG, "#1790: received network change event; " + debug);

        // With a null listener the broadcast only produces log output. Otherwise a state is set
        // only in the mismatch case above; an ordinary change, including a normal connect, calls
        // reset.
        if (this.listener != null) {
            if (state != null) {
                this.listener.setNetworkState(state);
            } else {
                this.listener.reset();
            }
        }
    }
}
