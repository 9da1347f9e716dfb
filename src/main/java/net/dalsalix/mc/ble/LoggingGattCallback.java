/*
 * Decorates a BluetoothGattCallback. Each of the ten overridden callbacks writes one debug line
 * under the given tag, then calls the same delegate method with the same arguments. Logging comes
 * first, so the line is written even if the delegate throws. Callbacks not overridden here keep
 * BluetoothGattCallback's own behaviour and never reach the delegate.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import net.dalsalix.mc.protocol.codec.Serialization;
import net.dalsalix.mc.util.Log2;

/**
 * A BLE GATT callback that logs callbacks and forwards them to a delegate.
 */
@TargetApi(18)
public class LoggingGattCallback extends BluetoothGattCallback {
    private final String tag;
    private final BluetoothGattCallback delegate;


    public LoggingGattCallback(String tag, BluetoothGattCallback delegate) {
        this.tag = tag;
        this.delegate = delegate;
    }


    /**
     * A null characteristic prints as <null> instead of throwing; otherwise the UUID and the value
     * as hex are shown.
     */
    private String describeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return "<null>";
        }
        else {
            return characteristic.getUuid() + ": [" + Serialization.toHex(characteristic.getValue()) + "]";
        }
    }


    private void log(String modifier, String message) {
        // Messages take the form name(details), e.g. onMtuChanged(mtu: 80, status: 0).
        Log2.debug(tag, modifier + "(" + message + ")");
    }


    @Override
    public void	onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        log("onCharacteristicChanged", "characteristic: " + describeCharacteristic(characteristic));
        // The delegate receives the same gatt and characteristic objects whose value was just read
        // for logging.
        delegate.onCharacteristicChanged(gatt, characteristic);
    }


    @Override
    public void	onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        log("onCharacteristicRead", "characteristic: " + describeCharacteristic(characteristic) + ", status: " + status);
        delegate.onCharacteristicRead(gatt, characteristic, status);
    }


    @Override
    public void	onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        log("onCharacteristicWrite", "characteristic: " + describeCharacteristic(characteristic) + ", status: " + status);
        delegate.onCharacteristicWrite(gatt, characteristic, status);
    }


    @Override
    public void	onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // status is the result of the operation and newState the new connection state; both pass
        // through unchanged.
        log("onConnectionStateChange", "status: " + status + ", newState" + newState);
        delegate.onConnectionStateChange(gatt, status, newState);
    }


    @Override
    public void	onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Descriptor callbacks log only the status, not which descriptor or its value.
        log("onDescriptorRead", "status: " + status);
        delegate.onDescriptorRead(gatt, descriptor, status);
    }


    @Override
    public void	onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        log("onDescriptorWrite", "status: " + status);
        delegate.onDescriptorWrite(gatt, descriptor, status);
    }


    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The reported MTU is forwarded whatever the status, so the delegate decides how to treat
        // a failed change.
        log("onMtuChanged", "mtu: " + mtu + ", status: " + status);
        delegate.onMtuChanged(gatt, mtu, status);
    }


    @Override
    public void	onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // rssi is the signal strength the platform reports; it is logged and forwarded as is.
        log("onReadRemoteRssi", "rssi: " + rssi + ", status: " + status);
        delegate.onReadRemoteRssi(gatt, rssi, status);
    }


    @Override
    public void	onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        log("onReliableWriteCompleted", "status: " + status);
        delegate.onReliableWriteCompleted(gatt, status);
    }


    @Override
    public void	onServicesDiscovered(BluetoothGatt gatt, int status) {
        log("onServicesDiscovered", "status: " + status);
        // The delegate is called even when status reports failure.
        delegate.onServicesDiscovered(gatt, status);
    }
}
