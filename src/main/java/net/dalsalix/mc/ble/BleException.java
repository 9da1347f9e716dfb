/*
 * IOException subtype for Bluetooth LE failures, with or without a message.
 */
package net.dalsalix.mc.ble;

import java.io.IOException;

public class BleException extends IOException {

    public BleException() {
    }

    public BleException(String reason) {
        super(reason);
    }
}
