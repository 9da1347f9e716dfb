/*
 * Runs one Bluetooth LE scan session at a time. startScan builds a promise chain that registers a
 * receiver for adapter state changes and starts the subclass scan if the adapter is already on.
 * The chain then waits until the session's cancellation token is cancelled, stops scanning and
 * unregisters the receiver. Each new chain is appended after the previous one, whose failure is
 * ignored. Subclasses supply startScanning and stopScanning, which the receiver also calls when
 * Bluetooth turns on or starts turning off.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.CancellationTokenSource;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.TaskCompletionSource;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Subscription;

public abstract class AbstractBleScanner implements BleScanner {
    private static final String TAG = "b";
    private static boolean debugLogging = false;
    private final Context context;
    private final UUID serviceUuid;
    private final BluetoothManager bluetoothManager;
    /**
     * Token of the current session. While it is non-null, startScan throws. releaseScan clears it
     * only if it still holds that same token, so an old subscription released late cannot clear a
     * newer session.
     */
    private CancellationToken activeSession;
    /**
     * Tail of the chained scan promises. Each startScan appends a new chain to it rather than
     * replacing it outright.
     */
    private Promise<Void> scanChain;

    protected abstract void stopScanning();

    protected abstract void startScanning(ScanMode mode, ScanCallback2 scanCallback);

    public AbstractBleScanner(Context context, BluetoothManager bluetoothManager, UUID serviceUuid) {
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        this.serviceUuid = serviceUuid;
    }

    /**
     * Passed to recover on the previous chain, so a failed earlier scan does not stop the next
     * chain from running.
     */
    private static Void ignoreException(Exception e) {
        // Intentionally ignore exception.
        return null;
    }

    private Void onScanStopped(Void ignored) {
        stopScanning();
        return null;
    }

    private Promise<Void> startScanChain(ScanMode scanMode, ScanCallback2 scanCallback, CancellationToken scanToken) {
        // A new receiver is built per chain, so the register step and the finallyDo unregister
        // step act on the same instance.
        BroadcastReceiver stateReceiver = new BroadcastReceiver() {
            // Start LE scan every time bluetooth is turned on.
            // Stop when bluetooth is turning off.
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // ERROR is the default, so an intent without the extra matches no case and is
                    // ignored.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch(state){
                        case BluetoothAdapter.STATE_OFF:
                            if (debugLogging) Log2.debug(TAG, "Bluetooth is off now");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            if (debugLogging) Log2.debug(TAG, "Turning Bluetooth off");
                            stopScanning();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            if (debugLogging) Log2.debug(TAG, "Bluetooth is on now");
                            startScanning(scanMode, scanCallback);
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            if (debugLogging) Log2.debug(TAG, "Turning Bluetooth on now");
                            break;
                    }
                }
            }
        };

        // The steps run in a fixed order: register and maybe start scanning, wait for
        // cancellation, stop scanning, then unregister whatever the outcome. Errors are logged and
        // turned into a null result.
        return Async.<Void>fromRunnable(() -> registerStateReceiver(stateReceiver, scanMode, scanCallback))
                .thenCompose((Void v) -> runAndAwait(scanToken, v))
                .then(this::onScanStopped)
                .finallyDo(() -> unregisterStateReceiver(stateReceiver))
                .recover(AbstractBleScanner::logScanError);
    }

    private Promise<Void> startScanWithToken(ScanMode scanMode, ScanCallback2 scanCallback, CancellationTokenSource tcs, Void unused) {
        return startScanChain(scanMode, scanCallback, tcs.getToken());
    }

    @Override
    public Subscription startScan(ScanMode scanMode, ScanCallback2 scanCallback) {
        if (this.activeSession != null) {
            throw new IllegalStateException("already scanning");
        }
        CancellationTokenSource tcs = new CancellationTokenSource();
        this.activeSession = tcs.getToken();
        try {
            // The first call has no earlier chain, so it starts from an already completed promise.
            Promise<Void> prevScanChain = this.scanChain == null
                    ? Async.completed()
                    : this.scanChain.recover(AbstractBleScanner::ignoreException);
            this.scanChain = prevScanChain
                    .thenCompose((Void v) -> startScanWithToken(scanMode, scanCallback, tcs, v));
            scanChain.await();
            return () -> releaseScan(tcs);
        } catch (Exception ex) {
            tcs.cancel();
            this.activeSession = null;
            throw ex;
        }
    }

    /**
     * Turns cancellation into a promise. The returned task completes with null once scanToken is
     * cancelled, which lets the chain go on to onScanStopped.
     */
    private static Promise<Void> runAndAwait(CancellationToken scanToken, Object unused) {
        TaskCompletionSource<Void> completionSource = new TaskCompletionSource<>();
        scanToken.register(() -> completeNull(completionSource));
        return completionSource.getTask();
    }

    private void unregisterStateReceiver(BroadcastReceiver stateReceiver) {
        this.context.unregisterReceiver(stateReceiver);
    }

    private void registerStateReceiver(BroadcastReceiver stateReceiver, ScanMode scanMode, ScanCallback2 scanCallback) {
        this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        BluetoothAdapter adapter = getAdapter();
        // With no adapter, or the adapter off, nothing starts here; the receiver starts the scan
        // later on STATE_ON.
        if (adapter != null && adapter.isEnabled()) {
            startScanning(scanMode, scanCallback);
        }
    }

    private void releaseScan(CancellationTokenSource tcs) {
        tcs.cancel();
        // Identity comparison, so only the subscription that owns the current token resets
        // activeSession.
        if (this.activeSession == tcs.getToken()) {
            this.activeSession = null;
        }
    }

    private static void completeNull(TaskCompletionSource<Void> completionSource) {
        completionSource.setResult(null);
    }

    private static Void logScanError(Exception ex) {
        Log2.error(TAG, "Error on scanning for bluetooth devices.", ex);
        return null;
    }

    Context getContext() {
        return context;
    }

    UUID getServiceUuid() {
        return serviceUuid;
    }

    BluetoothManager getManager() {
        return bluetoothManager;
    }

    BluetoothAdapter getAdapter() {
        BluetoothManager adapter = this.bluetoothManager;
        return adapter == null ? null : adapter.getAdapter();
    }

    /**
     * Returns null when there is no manager. Otherwise it wraps a GATT client for the device.
     */
    protected DefaultAsyncBluetoothDevice buildDeviceResult(BluetoothDevice device) {
        BluetoothManager bluetoothManager = getManager();
        if (bluetoothManager == null) return null;
        return new DefaultAsyncBluetoothDevice(getContext(), BleGattClient.create(bluetoothManager, device));
    }
}
