/*
 * Holds one advertisement's address, signal value and raw bytes as a DeviceInfo. The device object
 * is built lazily by the subclass's createProfile on the first getDevice call and reused
 * afterwards.
 */
package net.dalsalix.mc.ble;

public abstract class DeviceScanResult implements DeviceInfo {

    private final String address;
    private final int rssi;
    private final byte[] data;
    private AsyncBluetoothDevice profile;

    public DeviceScanResult(String address, int rssi, byte[] data) {
        this.address = address;
        this.rssi = rssi;
        this.data = data;
    }

    protected abstract AsyncBluetoothDevice createProfile();

    @Override // net.dalsalix.mc.ble.DeviceInfo
    public String getAddress() {
        return this.address;
    }

    @Override // net.dalsalix.mc.ble.DeviceInfo
    public int getMtu() {
        return this.rssi;
    }

    @Override // net.dalsalix.mc.ble.DeviceInfo
    public byte[] getData() {
        return this.data;
    }

    @Override // net.dalsalix.mc.ble.DeviceInfo
    public AsyncBluetoothDevice getDevice() {
        // This check is not synchronized. If createProfile returns null, it is called again on the
        // next getDevice.
        if (this.profile == null) {
            this.profile = createProfile();
        }
        return this.profile;
    }
}
