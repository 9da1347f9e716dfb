/*
 * Stands in for the platform's GATT client link under Robolectric (tests use
 * {@code @Config(shadows = ShadowLockGatt.class)}). Robolectric's own BluetoothGatt shadow only
 * records a characteristic write; this one also hands the written bytes to the stand-in lock
 * that accepted the connection.
 */
package net.dalsalix.stub.lock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowLockGatt extends ShadowBluetoothGatt {

    private BleLockStandIn peer;

    void attach(BleLockStandIn lock) {
        peer = lock;
    }

    @Override
    @Implementation(minSdk = Build.VERSION_CODES.O)
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean started = super.writeCharacteristic(characteristic);
        if (started && peer != null) {
            peer.onWrite(characteristic.getUuid(), characteristic.getValue());
        }
        return started;
    }
}
