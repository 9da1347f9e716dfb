/*
 * Scans with BluetoothLeScanner, filtered to devices advertising the configured service UUID.
 * Foreground uses low-latency mode and Background uses low-power mode. Each result becomes a
 * DeviceScanResult passed to the caller's callback. First-match reports record the device address
 * in devicesByAddress, and match-lost reports remove it and call onDeviceLost. stopScanning
 * reports every address still recorded as lost, clears the map and then stops the platform scan.
 * On API 23 and later, startScanning first checks the coarse location permission.
 */
package net.dalsalix.mc.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.util.Log2;

/**
 * Bluetooth scanner implementation for Android 5.0 (API level 21) or higher.
 */
public class LollipopScanner extends AbstractBleScanner {

    private static final String TAG = "d";
    private static boolean debugLogging2 = false;
    private ScanCallback scanCallback;
    /**
     * Maps addresses seen in a first-match report and not yet lost to the callback that must be
     * told when they go away. All-matches reports never add entries.
     */
    private Map<String, ScanCallback2> devicesByAddress = new HashMap<>();

    public LollipopScanner(Context context, BluetoothManager manager, UUID serviceUuid) {
        super(context, manager, serviceUuid);
    }

    private ScanSettings buildScanSettings(ScanMode scanMode) {
        int scanModeNative;
        switch (scanMode) {
            case Foreground:
                scanModeNative = ScanSettings.SCAN_MODE_LOW_LATENCY;
                break;
            case Background:
                scanModeNative = ScanSettings.SCAN_MODE_LOW_POWER;
                break;
            default:
                // Any other ScanMode value fails here, before a filter is built or a scanner is
                // looked up.
                throw new UnsupportedOperationException();
        }

        return new ScanSettings.Builder()
                .setScanMode(scanModeNative)
                .build();
    }

    /**
     * CALLBACK_TYPE_FIRST_MATCH maps to FirstAndLastMatch. Match-lost reports never reach this
     * method, because onScanResult returns before calling it.
     */
    private ScanMatchMode toMatchMode(int callbackType) {
        switch (callbackType) {
            case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                return ScanMatchMode.AllMatches;
            case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                return ScanMatchMode.FirstAndLastMatch;
            default:
                throw new UnsupportedOperationException("Unexpected callback type " + callbackType);
        }
    }

    /**
     * Returns the bluetooth LE scanner, or null if there is no adapter.
     */
    private BluetoothLeScanner getLeScanner() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null
                ? adapter.getBluetoothLeScanner()
                : null;
    }

    @Override
    protected void stopScanning() {
        BluetoothLeScanner scanner = getLeScanner();
        if(scanner == null) { Log2.info(TAG, "Couldn't get BluetoothLeScanner"); return; }

        try {
            for (Map.Entry<String, ScanCallback2> activeCallback : devicesByAddress.entrySet()) {
                activeCallback.getValue().onDeviceLost(activeCallback.getKey());
            }

            devicesByAddress.clear();
        } finally {
            if(this.scanCallback != null){
                try {
                    scanner.stopScan(this.scanCallback);
                } catch (Exception e) {
                    Log2.error(TAG, "Couldn't stop scanning.", e);
                }
                // Cleared so that a later start or stop does not act on this callback again.
                this.scanCallback = null;
            }
        }
    }

    @Override
    protected void startScanning(ScanMode scanMode, ScanCallback2 callback) {
        ScanSettings scanSettings = buildScanSettings(scanMode);

        UUID serviceUuid = getServiceUuid();

        // Filter only devices advertising this service UUID.
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build()
        );

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int hasPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            // Throws before the scanner is looked up or any scan state is changed.
            if(hasPermission != PackageManager.PERMISSION_GRANTED) {
                throw new ServiceException(new TkErrorDescriptor("PermissionDenied",
                        "Permission ACCESS_COARSE_LOCATION is required", null));
            }
        }

        BluetoothLeScanner scanner = getLeScanner();
        // Without an adapter this logs and returns, starting no scan and leaving any earlier
        // callback in place.
        if(scanner == null) { Log2.info(TAG, "Couldn't get BluetoothLeScanner"); return; }

        // stopScanning also reports tracked first-match devices as lost, so a restart clears them
        // before scanning again.
        if(this.scanCallback != null){
            // Stop a scan that is still running.
            stopScanning();
            this.scanCallback = null;
        }

        this.scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                Log2.warn(TAG, "onBatchScanResults");
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log2.warn(TAG, "Scanning failed with error code " + errorCode + ".");
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                if(result == null) {
                    if(debugLogging2) Log2.debug(TAG, "scan result was null");
                    return;
                }

                final BluetoothDevice device = result.getDevice();
                switch(callbackType) {
                    case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                        break;
                    case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                        // Execution falls through to build a match after recording the address, so
                        // a first match is both tracked and reported.
                        devicesByAddress.put(result.getDevice().getAddress(), callback);
                        break;
                    case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                        String address = result.getDevice().getAddress();

                        // The address is removed before notifying, so a later stopScanning does
                        // not report it lost a second time.
                        devicesByAddress.remove(address);
                        callback.onDeviceLost(address);
                        return;
                    default:
                        return;
                }

                ScanRecord scanRecord = result.getScanRecord();
                // This check comes after the switch, so a first-match report without a scan record
                // is tracked in the map but produces no onMatch call.
                if(device == null || scanRecord == null) {
                    if(debugLogging2) Log2.debug(TAG, "device or scanRecord was null");
                    return;
                }

                callback.onMatch(new DeviceScanResult(device.getAddress(), result.getRssi(), scanRecord.getBytes()) {
                    @Override
                    protected AsyncBluetoothDevice createProfile() {
                        return buildDeviceResult(device);
                    }
                }, toMatchMode(callbackType));
            }
        };

        scanner.startScan(filters, scanSettings, this.scanCallback);
    }
}
