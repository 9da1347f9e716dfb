/*
 * Promise-based contract for one BLE device, covering connection, service discovery, MTU,
 * notifications and writes, plus observable streams for characteristic, MTU and connection events.
 */
package net.dalsalix.mc.ble;

import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.util.Observable;

public interface AsyncBluetoothDevice {
    
    Promise<Void> discoverServices();


    Promise<Void> connect();
    
    
    Promise<Void> enableNotifications(CharacteristicHandle characteristic);
    
    
    Promise<Integer> requestMtu(int mtuSize);
    
    
    Promise<Void> writeCharacteristic(CharacteristicHandle characteristic);


    Promise<Void> disconnect();


    Observable<CharacteristicHandle> observeCharacteristicChanges();

    Observable<Integer> observeMtuChanges();

    Observable<Void> observeConnectionState();


    GattService getService2(String uuid);
}
