/*
 * BleException for operations tried without a connection; GattConnection.write fails with it.
 */
package net.dalsalix.mc.ble;

public class NotConnectedException extends BleException {
    public NotConnectedException(){
        super();
    }

    public NotConnectedException(String message) {
        super(message);
    }
}
