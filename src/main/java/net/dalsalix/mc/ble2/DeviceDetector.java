/*
 * Contract for starting detection of one device by id: found devices are reported through the
 * nested listener, and the returned ConnectionControl handles the ongoing search.
 */
package net.dalsalix.mc.ble2;

import net.dalsalix.mc.ble.ConnectionControl;
import net.dalsalix.mc.ble.DeviceInfo;

public interface DeviceDetector {
	public interface DeviceDetectedListener {
		void onDeviceDetected(DeviceInfo deviceInfo);
	}

	ConnectionControl detectDevice(String deviceId, DeviceDetectedListener listener);
}
