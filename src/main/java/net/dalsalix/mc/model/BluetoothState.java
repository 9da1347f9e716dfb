/*
 * Bluetooth availability: either no BLE support, or BLE present and either disabled or enabled.
 */
package net.dalsalix.mc.model;

public enum BluetoothState {
	NO_BLE,
	BLUETOOTH_DISABLED, BLUETOOTH_ENABLED
}
