package net.dalsalix.mc.ble;

import net.dalsalix.mc.util.Subscription;

public interface BleScanner {
    public enum ScanMode {
        Foreground,
        Background
    }

    public interface ScanCallback2 {
        void onMatch(DeviceInfo info, ScanMatchMode matchMode);

        void onDeviceLost(String address);
    }

    /**
     * ThrottledScanner tracks FirstAndLastMatch devices until onDeviceLost and reports them as
     * AllMatches.
     */
    public enum ScanMatchMode {
        AllMatches,
        FirstAndLastMatch
    }

    /**
     * Starts a scan that reports matching devices to the callback.
     * Closing the returned subscription stops the scan.
     */
    Subscription startScan(ScanMode scanMode, ScanCallback2 callback);
}
