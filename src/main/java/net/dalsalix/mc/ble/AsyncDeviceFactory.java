/*
 * Builds a logging decorator around a GattClient: every request goes through one helper that logs
 * its start, failure and completion, while the wrapped client's promise passes through with its
 * result or error. The three subscription fields are shared between connect and the observe
 * methods. Whichever runs first attaches the logging handler to the wrapped stream, and later
 * calls reuse it. disconnect, or a failed connect, closes them and clears the fields, so the next
 * connect or observer registration attaches fresh handlers. Caller observers are always added
 * directly to the wrapped client's streams, not routed through the logging handlers.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.protocol.codec.Serialization;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Subscription;
import net.dalsalix.mc.util.Supplier;

/**
 * Wraps GATT clients so that their operations and events are logged.
 */
public class AsyncDeviceFactory {

	static final String TAG = "n";


	/**
	 * Wraps a GATT client so that its operations and events are logged.
	 *
	 * @param androidDevice The GATT client to wrap.
	 * @return A GATT client.
	 */
    @TargetApi(18)
    public static GattClient wrap(final GattClient androidDevice) {
		return new GattClient() {
			// Each field is null until its logging handler is attached and is reset to null when
			// closed. The null checks elsewhere use this to attach each handler at most once
			// between closes.
			private Subscription connectionStateSubscription = null;

			private Subscription characteristicSubscription = null;

			private Subscription mtuSubscription = null;


			// Runs the operation and logs its start with the optional input text. It logs and
			// rethrows any failure. On success it logs the result through mapResult when one is
			// given; e.g. requestMtu(80) first logs "requestMtuAsync start Out: 80".
			private <T> Promise<T> runAsync(Supplier<Promise<T>, RuntimeException> operation, String methodName, String optionalIn, Function<T, String, RuntimeException> mapResult) {
				log(methodName + " start" + (optionalIn != null ? " Out: " + optionalIn : ""));
				return Async.invokeDirect(operation)
						.recover(e -> {
							log(methodName + " failed. " + e);
							// Rethrowing keeps the promise failed, so callers still see the
							// original error; this recover only adds the log line.
							throw e;
						})
						.then((result) -> {
							// mapResult is null for operations whose result is not logged, and
							// then only the completion word is written.
							log(methodName + " completed" + (mapResult != null ? "In: " + mapResult.invoke(result) : ""));
							return result;
						});
			}


			private void log(String message) {
				Log2.info(TAG, "AsyncBluetoothDevice: " + message);
			}


			// Formats the UUID and current value as hex; used both for write input and for change
			// events.
			private String describeCharacteristic(BluetoothGattCharacteristic characteristic) {
				return characteristic.getUuid() + ", " + Serialization.toHex(characteristic.getValue());
			}


			// Handles notifications on changes of the MTU value.
			private final Callback<Integer, RuntimeException> mtuHandler = this::onMtuChanged;
			private void onMtuChanged(Integer newMtuSize) {
				log("mtuSizeChanged: " + newMtuSize);
			}


			// Handles characteristic changes.
			private final Callback<BluetoothGattCharacteristic, RuntimeException> characteristicHandler = this::onCharacteristicChanged;
			private void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
				log("characteristicChanged: " + describeCharacteristic(characteristic));
			}


			// Handles connection state changes.
			private final Callback<Integer, RuntimeException> connectionStateHandler = this::onConnectionStateChanged;
			private void onConnectionStateChanged(Integer status) {
				log("connectionStateChanged: " + status);
			}


			// Closes and nulls each open logging subscription. Fields already null are skipped, so
			// a second call does nothing.
			private void closeSubscriptions() {
				if (connectionStateSubscription != null) {
					connectionStateSubscription.close();
					connectionStateSubscription = null;
				}

				if (characteristicSubscription != null) {
					characteristicSubscription.close();
					characteristicSubscription = null;
				}

				if (mtuSubscription != null) {
					mtuSubscription.close();
					mtuSubscription = null;
				}
			}


			@Override
			public Promise<Void> disconnect() {
				// Handlers are detached before the disconnect request is sent, regardless of
				// whether that request later succeeds.
				closeSubscriptions();
				return runAsync(() -> androidDevice.disconnect(), "disconnectAsync", null, null);
			}


			@Override
			public Promise<Integer> requestMtu(int newMtu) {
				return runAsync(() -> androidDevice.requestMtu(newMtu), "requestMtuAsync", "" + newMtu, r -> "" + r);
			}


			@Override
			public Promise<Void> writeCharacteristic(BluetoothGattCharacteristic characteristic) {
				// The characteristic is described when the call is made, so the logged value is
				// the one about to be written.
				return runAsync(() -> androidDevice.writeCharacteristic(characteristic), "writeCharacteristicAsync", describeCharacteristic(characteristic), null);
			}


			@Override
			public Promise<Void> writeDescriptor(BluetoothGattDescriptor descriptor) {
				// Descriptor writes are logged by operation name only, without the descriptor or
				// its value.
				return runAsync(() -> androidDevice.writeDescriptor(descriptor), "writeDescriptorAsync", null, null);
			}


			@Override
			public Promise<Void> connect(Context context) {
				// Logging subscriptions are attached before the connect request, so events raised
				// while connecting are already logged.
				if (connectionStateSubscription == null) {
					// Connection state events are taken from the wrapped client's observeConnectionState
					// stream.
					connectionStateSubscription = androidDevice.observeConnectionState().addObserver(connectionStateHandler);
				}
				if (characteristicSubscription == null) {
					characteristicSubscription = androidDevice.observeCharacteristics().addObserver(characteristicHandler);
				}
				if (mtuSubscription == null) {
					mtuSubscription = androidDevice.observeMtuChanges().addObserver(mtuHandler);
				}

				// A failed connect closes the subscriptions opened above and rethrows, leaving no
				// logging handlers attached.
				return runAsync(() -> androidDevice.connect(context), "connectAsync", null, null)
						.recover(e -> {
							closeSubscriptions();
							throw e;
						});
			}


			@Override
			public Promise<Void> discoverServices() {
				return runAsync(() -> androidDevice.discoverServices(), "discoverServicesAsync", null, null);
			}


			@Override
			public Observable<BluetoothGattCharacteristic> observeCharacteristics() {
				return new Observable<BluetoothGattCharacteristic>() {
					@Override
					public Subscription addObserver(Callback<BluetoothGattCharacteristic, ? extends RuntimeException> observer) {
						// The first observer also attaches the logging handler if connect has not
						// done so. The returned subscription covers only the caller's observer, so
						// closing it leaves logging in place.
						if (characteristicSubscription == null) {
                            characteristicSubscription = androidDevice.observeCharacteristics().addObserver(characteristicHandler);
						}
						return androidDevice.observeCharacteristics().addObserver(observer);
					}
				};
			}

			@Override
			public Observable<Integer> observeConnectionState() {
				return new Observable<Integer>() {
					@Override
					public Subscription addObserver(Callback<Integer, ? extends RuntimeException> observer) {
						if (connectionStateSubscription == null) {
                            // Same lazy attach as for characteristics; the caller's subscription
                            // is separate from the logging one.
                            connectionStateSubscription = androidDevice.observeConnectionState().addObserver(connectionStateHandler);
						}
						return androidDevice.observeConnectionState().addObserver(observer);
					}
				};
			}

			@Override
			public Observable<Integer> observeMtuChanges() {
				return new Observable<Integer>() {
					@Override
					public Subscription addObserver(Callback<Integer, ? extends RuntimeException> observer) {
						if (mtuSubscription == null) {
                            mtuSubscription = androidDevice.observeMtuChanges().addObserver(mtuHandler);
						}
						return androidDevice.observeMtuChanges().addObserver(observer);
					}
				};
			}

			@Override
			public BluetoothGatt getGatt() {
				// Passed through unchanged; operations made directly on this object are not
				// logged.
				return androidDevice.getGatt();
			}

		}; // new GattClient() {...}
	} // wrap(...)

}
