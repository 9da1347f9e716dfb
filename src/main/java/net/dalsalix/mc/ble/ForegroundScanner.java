/*
 * Implements ConnectionControl by mapping connect and disconnect to starting and stopping a
 * foreground scan. The scanner passed in is wrapped in a ThrottledScanner, and matches are
 * forwarded to the DeviceDetectedListener. currentMode and scanHandle track the single open scan;
 * startScanning closes any previous one before opening a new one. isConnected reports true at all
 * times.
 */
package net.dalsalix.mc.ble;

import net.dalsalix.mc.ble2.DeviceDetector;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Subscription;

/**
 * Runs a throttled foreground scan and passes every match to the listener.
 */
public class ForegroundScanner implements ConnectionControl {

    private static final String TAG = ForegroundScanner.class.getSimpleName();

    private final BleScanner.ScanCallback2 callback;

    private final BleScanner scanner;

    private final DeviceDetector.DeviceDetectedListener handler;

    private BleScanner.ScanMode currentMode;

    /**
     * Subscription of the open scan; closing it stops that scan.
     */
    private Subscription scanHandle;

    public ForegroundScanner(BleScanner scanner, DeviceDetector.DeviceDetectedListener handler) {
        this.callback = new BleScanner.ScanCallback2() {
            @Override
            public void onMatch(DeviceInfo info, BleScanner.ScanMatchMode scannedWhileMatching) {
                // Only AllMatches is forwarded; any other mode throws. ThrottledScanner turns
                // FirstAndLastMatch reports into AllMatches before calling this.
                switch (scannedWhileMatching) {
                    case AllMatches:
                        ForegroundScanner.this.handler.onDeviceDetected(info);
                        return;
                    case FirstAndLastMatch:
                    default:
                        throw new UnsupportedOperationException();
                }
            }

            // Lost devices are not passed on to the listener.
            @Override
            public void onDeviceLost(String address) {
            }
        };
        this.scanner = new ThrottledScanner(scanner);
        this.handler = handler;
    }

    /**
     * Example: calling connect twice closes the first scan's handle before opening the second, so
     * at most one scan stays open.
     */
    private void startScanning(BleScanner.ScanMode mode) {
        if (currentMode != null) {
            stopScanning(currentMode);
        }
        scanHandle = scanner.startScan(mode, callback);
        currentMode = mode;
    }

    private void stopScanning(BleScanner.ScanMode mode) {
        // With no scan open, currentMode is null and differs from Foreground, so disconnect
        // without a prior connect only logs.
        if (mode != currentMode) {
            Log2.debug(TAG, "not scanning in foreground");
            return;
        }
        scanHandle.close();
        currentMode = null;
        scanHandle = null;
    }

    /**
     * Returns true whether or not a scan is running.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void connect() {
        startScanning(BleScanner.ScanMode.Foreground);
    }

    @Override
    public void disconnect() {
        stopScanning(BleScanner.ScanMode.Foreground);
    }

}
