/*
 * Adapts a GattClient to AsyncBluetoothDevice, passing most operations straight through and
 * converting between Android characteristics and CharacteristicHandle. The Context given at
 * construction is used by every connect. Connection-state integers and characteristic objects from
 * the client are mapped once in the constructor into Holder-based streams that later calls share.
 * Service lookup reads the client's BluetoothGatt, so it sees only services that discovery has
 * already found.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.util.Holder;
import net.dalsalix.mc.util.MappedObservable;
import net.dalsalix.mc.util.Observable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@TargetApi(18)
public class DefaultAsyncBluetoothDevice
    implements AsyncBluetoothDevice {

	private final Context context;
    private final GattClient device;
    private final Observable<Void> connectionStateObserver;
    private final Observable<CharacteristicHandle> characteristicObserver;


    public DefaultAsyncBluetoothDevice(Context context, GattClient device) {
		this.context = context;
        this.device = device;

        // The integer stream from observeConnectionState is compared with STATE_CONNECTED before it is
        // mapped.
        connectionStateObserver = new MappedObservable<>(device.observeConnectionState(), (state) -> mapConnectionState(state == BluetoothGatt.STATE_CONNECTED));
        // Every characteristic event becomes a GattCharacteristicHandle, which the write and
        // notification methods below cast back.
        characteristicObserver = new MappedObservable<>(device.observeCharacteristics(), DefaultAsyncBluetoothDevice::wrapCharacteristic);
    }


    private static Holder<CharacteristicHandle> wrapCharacteristic(BluetoothGattCharacteristic characteristic) {
        return new Holder<>(new GattCharacteristicHandle(characteristic));
    }


    /**
     * Connected maps to null and any other state to an empty Holder; e.g. STATE_CONNECTED gives
     * null, while STATE_DISCONNECTED gives new Holder<>().
     */
    private static Holder<Void> mapConnectionState(boolean connected) {
        return connected ? null : new Holder<>();
    }


    @Override
    public Promise<Void> discoverServices() {
        return device.discoverServices();
    }


    @Override
    public Promise<Void> connect() {
        return device.connect(context);
    }


    @Override
    public Promise<Integer> requestMtu(int mtuSize) {
        return device.requestMtu(mtuSize);
    }


    @Override
    public Promise<Void> writeCharacteristic(CharacteristicHandle characteristic) {
        // The cast requires a handle produced by this class. Any other CharacteristicHandle throws
        // ClassCastException here, before a promise exists.
        BluetoothGattCharacteristic gattChr = ((GattCharacteristicHandle)characteristic).getCharacteristic();
        return device.writeCharacteristic(gattChr);
    }


    @Override
    public Promise<Void> disconnect() {
        return device.disconnect();
    }


    @Override
    public Promise<Void> enableNotifications(CharacteristicHandle handle) {
        try {
            BluetoothGattCharacteristic characteristic = ((GattCharacteristicHandle)handle).getCharacteristic();
            // The client characteristic configuration descriptor is taken as the notification
            // descriptor. If it is absent this throws, and the catch turns that into a failed promise.
            BluetoothGattDescriptor notificationDescriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            // Sets the descriptor value locally; the write below sends it to the remote device.
            notificationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Turns on local delivery of notifications for this characteristic before the remote
            // side is asked to send them.
            device.getGatt().setCharacteristicNotification(characteristic, true);
            
            return device.writeDescriptor(notificationDescriptor);

        }
        catch(Exception ex) {
            // Any exception above, including a failed cast, is reported as a failed promise rather
            // than thrown.
            return Async.failed(ex);
        }
    }

    @Override
    public Observable<CharacteristicHandle> observeCharacteristicChanges(){
        return characteristicObserver;
    }

    @Override
    public Observable<Integer> observeMtuChanges() {
    	return device.observeMtuChanges();
    }

    @Override
    public Observable<Void> observeConnectionState() {
        return connectionStateObserver;
    }

	/**
	 * Gets a service from the device.
	 *
	 * @param uuid The GUID of the service.
	 * @return The service, or null if not found.
	 */
    @Override
	public GattService getService2(String uuid) {
		// UUID.fromString throws IllegalArgumentException for a malformed string, and nothing here
		// catches it.
		BluetoothGattService service = device.getGatt().getService(UUID.fromString(uuid));
		if (service == null) {
			return null;
		}

		return new GattService() {
			// Looks up the characteristic in the cached service synchronously and returns an
			// already completed promise, holding null when there is no such characteristic.
			public Promise<CharacteristicHandle> readCharacteristic(String charUuid) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(charUuid));
				if (characteristic == null) {
					return Async.completedWith(null);
				}

				return Async.completedWith(new GattCharacteristicHandle(characteristic));
			}


			@Override
			public Promise<Map<String, CharacteristicHandle>> readCharacteristics(String[] uuids) {
				// Each lookup is chained after the previous one, starting from a completed
				// promise, so lookups run in array order and fill one shared map.
				Promise<Void> result = Async.completedWith(null);
				Map<String, CharacteristicHandle> characteristics = new HashMap<>();
				for (String uuid : uuids) {
					result = result.thenCompose(v -> readCharacteristic(uuid)
							.then(characteristic -> {
								// Missing characteristics are skipped rather than failing the
								// result. For example, two UUIDs with only one present give a
								// one-entry map, and an empty array gives an empty map.
								if (characteristic != null) {
									// Keys are the strings as passed in, not normalized UUIDs.
									characteristics.put(uuid, characteristic);
								}
								return null;
							}));
				}
				return result.then(v -> characteristics);
			}
		};
    }

}
