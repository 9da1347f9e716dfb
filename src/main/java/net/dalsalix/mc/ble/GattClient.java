/*
 * Promise-based interface over one GATT connection. Connecting, service discovery, disconnecting,
 * characteristic and descriptor writes, and MTU requests each return a promise. Characteristic
 * changes, connection state and MTU updates arrive through observables instead.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.util.Observable;

public interface GattClient {

  Promise<Void> connect(Context context);
  Promise<Void> discoverServices();
  Promise<Void> disconnect();

  BluetoothGatt getGatt();

  Observable<BluetoothGattCharacteristic> observeCharacteristics();
  Observable<Integer> observeConnectionState();
  Observable<Integer> observeMtuChanges();

  Promise<Void> writeCharacteristic(BluetoothGattCharacteristic characteristic);
  Promise<Void> writeDescriptor(BluetoothGattDescriptor descriptor);

  Promise<Integer> requestMtu(int mtu);
}
