/*
 * Wraps one BluetoothGattCharacteristic so callers can set its value and write type without
 * Android types. getCharacteristic unwraps it again for GATT calls.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;

@TargetApi(18)
class GattCharacteristicHandle implements CharacteristicHandle {

    private final BluetoothGattCharacteristic characteristic;

	public GattCharacteristicHandle(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    @Override
    public String getUuid() {
		// UUID.toString gives the lowercase canonical form, so strings compared with this must use
		// that form too.
		return characteristic.getUuid().toString();
    }


	@Override
	public void setWithResponse(boolean useWriteResponse) {
		// true selects WRITE_TYPE_DEFAULT (acknowledged), false selects WRITE_TYPE_NO_RESPONSE.
		characteristic.setWriteType(useWriteResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	}


	@Override
    public void setValue(byte[] value) {
        characteristic.setValue(value);
    }


    @Override
    public byte[] getValue() {
        return characteristic.getValue();
    }


	public BluetoothGattCharacteristic getCharacteristic() {
		return characteristic;
	}
}
