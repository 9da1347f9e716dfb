/*
 * Read-only view of a device: address, MTU, raw data and its AsyncBluetoothDevice.
 */
package net.dalsalix.mc.ble;

public interface DeviceInfo {
    String getAddress();

    int getMtu();

    byte[] getData();
    
    AsyncBluetoothDevice getDevice();
}
