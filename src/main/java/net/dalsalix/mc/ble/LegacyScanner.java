/*
 * Scans with the older BluetoothAdapter.startLeScan call. Every non-empty scan record is reported
 * to the callback as an AllMatches result with a lazily built device. The callback passed to the
 * platform is kept in leCallback so that stopScanning can pass the same instance.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.UUID;

import net.dalsalix.mc.util.Log2;

/**
 * Bluetooth scanner for Android 4.3 (API level 18) or higher.
 */
public class LegacyScanner extends AbstractBleScanner {

    private static final String TAG = "e";
    private BluetoothAdapter.LeScanCallback leCallback;

    public LegacyScanner(Context context, BluetoothManager manager, UUID serviceUuid) {
        super(context, manager, serviceUuid);
    }

    private void onLeScanResult(ScanCallback2 callback, BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Missing or empty records are dropped before any result object is built.
        if(scanRecord == null || scanRecord.length == 0) return;

        callback.onMatch(new DeviceScanResult(device.getAddress(), rssi, scanRecord) {
            @Override
            protected AsyncBluetoothDevice createProfile() {
                return buildDeviceResult(device);
            }
        }, ScanMatchMode.AllMatches);
    }

    @Override
    protected void stopScanning() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) return;

        try {
            adapter.stopLeScan(leCallback);
        } catch (Exception e) {
            Log2.debug(TAG, "Couldn't stop scanning.", e);
        }
    }

    @Override
    protected void startScanning(ScanMode scanMode, ScanCallback2 callback) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) return;

        // A running scan is stopped first, because stopLeScan needs the callback instance that
        // started it, and that reference is replaced just below.
        if(leCallback != null) {
            stopScanning();
            leCallback = null;
        }

        leCallback = (device, rssi, scanRecord) -> onLeScanResult(callback, device, rssi, scanRecord);
        adapter.startLeScan(leCallback);
    }
}
