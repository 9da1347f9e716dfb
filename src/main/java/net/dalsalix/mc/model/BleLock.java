/*
 * Holds one Bluetooth LE sighting of a lock: identifiers, a possibly partial lock id with a flag
 * saying whether it is complete, and signal data such as distance, rssi and last-seen time.
 * Identity rests on the Bluetooth address alone, so equals and hashCode treat every sighting of
 * one device as the same lock, whatever its signal values.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Locale;

public class BleLock implements Serializable {
	private final String deviceId;
	/**
	 * Partial id bytes, read together with isLockIdComplete; the array is stored and returned by
	 * reference.
	 */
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
	 * Compares only the address and ignores case, so "AA:BB" and "aa:bb" match even when rssi or
	 * distance differ.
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

	public byte[] getIncompleteLockId() { return incompleteLockId; }

	public long getLastVisability() {
		return lastVisability;
	}

	public int getRssi() {
		return rssi;
	}

	/**
	 * Uses the address alone, lower-cased, so that it agrees with equals.
	 */
	@Override
	public int hashCode() {
		return bluetoothAddress != null ? bluetoothAddress.toLowerCase(Locale.ROOT).hashCode() : 0;
	}

	public boolean isLockIdComplete() {
		return isLockIdComplete;
	}
}
