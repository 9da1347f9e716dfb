package net.dalsalix.mc.model;

import java.io.Serializable;

/**
 * Serializable snapshot of one scanned lock; every field is final and set once.
 */
public class BleLock implements Serializable {
	private final String deviceId;
	private final byte[] incompleteLockId;
	private final boolean isLockIdComplete;
	private final String bluetoothAddress;
	private final String deviceName;
	private final double distance;
	private final long lastVisability;
	private final int rssi;

	public BleLock(String deviceId, byte[] incompleteLockId, boolean isLockIdComplete, String bluetoothAddress, String deviceName, double distance, long lastVisability, int rssi) {
		this.deviceId = deviceId;
		this.incompleteLockId = incompleteLockId;
		this.isLockIdComplete = isLockIdComplete;
		this.bluetoothAddress = bluetoothAddress;
		this.deviceName = deviceName;
		this.distance = distance;
		this.lastVisability = lastVisability;
		this.rssi = rssi;
	}

	/**
	 * Identity is the Bluetooth address alone, compared ignoring case; device ID, name, distance
	 * and RSSI play no part.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BleLock lock = (BleLock) o;
        return bluetoothAddress.equalsIgnoreCase(lock.bluetoothAddress);
    }

	public String getBluetoothAddress() {
		return bluetoothAddress;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public double getDistance() {
		return distance;
	}

	/**
	 * Returns the stored array itself, so writes by a caller change this lock.
	 */
	public byte[] getIncompleteLockId() { return incompleteLockId; }

	public long getLastVisability() {
		return lastVisability;
	}

	public int getRssi() {
		return rssi;
	}

	/**
	 * Mixes address, name, distance and lastVisability; each 64-bit value is folded to 32 bits by
	 * XOR of its high and low halves.
	 */
	@Override
	public int hashCode() {
		int result = bluetoothAddress != null ? bluetoothAddress.hashCode() : 0;
		result = 31 * result + (deviceName != null ? deviceName.hashCode() : 0);
		long temp;
		temp = Double.doubleToLongBits(distance);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (int)(lastVisability ^ (lastVisability >>> 32));
		return result;
	}

	public boolean isLockIdComplete() {
		return isLockIdComplete;
	}
}
