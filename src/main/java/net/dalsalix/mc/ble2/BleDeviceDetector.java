/*
 * Starts detection of a BLE device by turning its id into a scanner and wrapping that scanner with
 * the caller's listener, then returns a handle that controls the scan.
 */
package net.dalsalix.mc.ble2;

import android.content.Context;

import java.util.UUID;

import net.dalsalix.mc.ble.BleScanner;
import net.dalsalix.mc.ble.ConnectionControl;
import net.dalsalix.mc.ble.ForegroundScanner;
import net.dalsalix.mc.ble.ScannerFactory;

public class BleDeviceDetector implements DeviceDetector {
	private static final String TAG = "f";

	private final Context context;

	public BleDeviceDetector(Context context) {
		this.context = context;
	}

	@Override
	public ConnectionControl detectDevice(String deviceId, DeviceDetectedListener listener) {
		// The id must be a UUID string, because UUID.fromString throws IllegalArgumentException on
		// any other text.
		BleScanner bleScanner = new ScannerFactory(this.context, UUID.fromString(deviceId)).createScanner();
		// When the factory yields no scanner, detection cannot start, so callers must handle a
		// null control.
		if(bleScanner==null)
			return null;

		return new ForegroundScanner(bleScanner, listener);
	}
}
