/*
 * Chooses the scanner implementation by platform level: LollipopScanner from API 21 and
 * LegacyScanner from API 18. It returns null below API 18 or when the Bluetooth system service is
 * unavailable.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import java.util.UUID;

/**
 * Provides methods for creating BleScanner objects.
 */
public class ScannerFactory {

    private final Context context;
    private final UUID serviceUuid;

    public ScannerFactory(Context context, UUID serviceUuid) {
        this.context = context;
        this.serviceUuid = serviceUuid;
    }

    public BleScanner createScanner() {
        BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) return null;

        // For example, API 19 fails this test and passes the next one, giving a LegacyScanner.
        if (Build.VERSION.SDK_INT >= 21) {
            return new LollipopScanner(this.context, manager, this.serviceUuid);
        } else if (Build.VERSION.SDK_INT >= 18) {
            return new LegacyScanner(this.context, manager, this.serviceUuid);
        }

        return null;
    }
}
