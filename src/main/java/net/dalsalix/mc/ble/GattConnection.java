/*
 * Opens and uses a two-characteristic GATT link. connect runs a fixed chain: device connect, MTU
 * request, service discovery, lookup of the service's TX and RX characteristics, and enabling
 * notifications on RX. Only after that does it set the connected flag. A failure along the chain
 * goes to handleError, which clears the cached service and characteristics and disconnects before
 * failing with the original error. write sends through TX and needs the connected flag; RX
 * notifications are exposed as raw byte arrays. The MTU granted during connect fixes
 * getMaxPayloadSize.
 */
package net.dalsalix.mc.ble;

import java.io.IOException;
import java.util.Map;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.util.Holder;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.MappedObservable;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Subscription;

public class GattConnection implements GattOperations {

	private static final String TAG = "x";

	private final AsyncBluetoothDevice device;
	private final String serviceUuid;
	private final String txUuid;
	private final String rxUuid;

	private GattService service;
	private CharacteristicHandle txCharacteristic;
	private CharacteristicHandle rxCharacteristic;

	private final Observable<Void> connectionStateObserver;
	private final Observable<byte[]> rxDataObserver;

	private Subscription mtuSubscription = null;

	private boolean connected = false;
	private int mtu = 0;

	
	public GattConnection(AsyncBluetoothDevice device,
	                      String serviceUuid,
	                      String txUuid,
	                      String rxUuid) {

		this.device = device;
		this.serviceUuid = serviceUuid;
		this.txUuid = txUuid;
		this.rxUuid = rxUuid;

		connectionStateObserver = device.observeConnectionState();
		// Changes on other characteristics, and null handles, map to null instead of a Holder;
		// only RX updates carry data.
		rxDataObserver = new MappedObservable<>(device.observeCharacteristicChanges(), chr -> toRxData(rxUuid, chr));
	}


	@Override
	public Promise<Void> connect(CancellationToken cancellationToken) {
		// A second connect while connected is rejected. A connect still in progress is not, since
		// the flag is set only at the end of the chain.
		if (connected){
			return Async.failed(new IllegalStateException("already connected"));
		}

		service = null;
		txCharacteristic = null;
		rxCharacteristic = null;

		// Any MTU subscription left from an earlier attempt is closed first, so only one is
		// attached at a time.
		if (mtuSubscription != null){
			mtuSubscription.close();
			mtuSubscription = null;
		}
		mtuSubscription = device.observeMtuChanges().addObserver(this::onMtuChanged);

		return Async.invokeDirect(this::connectDevice)
				.thenCompose(v -> this.requestLargeMtu(v))
				.thenCompose(newMtu -> this.onMtuResponse(newMtu))
				.thenCompose(v -> this.findService(v))
				.thenCompose(v -> this.onCharacteristicsFound(v))
				.then(this::markConnected)
				.withCancellation(cancellationToken, true)
				.recoverCompose(this::handleError);
	}

	private Promise<Integer> requestLargeMtu(Void v){
		// Asks for an MTU of 80; onMtuResponse stores the value the device grants, not this
		// request.
		return device.requestMtu(80);
	}


	// Callback for MTU change notifications.
	private void onMtuChanged(int newMtu) {
		if (!connected){
			return;
		}

		// The two tests amount to newMtu <= mtu, so only an increase reaches the log; mtu itself
		// is not updated here.
		if (newMtu < mtu || newMtu <= mtu){
			return;
		}

		// Odd. It shouldn't increase after the connection has been established.
		Log2.info(TAG, "MTU unexpectedly increased from " + mtu + " to " + newMtu + ". Ignoring.");
	}


	private Promise<Void> onMtuResponse(Integer v){
		// Stores the granted MTU before discovery starts; getMaxPayloadSize depends on it.
		mtu = v;
		return device.discoverServices();
	}


	private Promise<Void> onCharacteristicsFound(Map<String, CharacteristicHandle> characteristics) throws IOException {

		// readCharacteristics omits missing characteristics instead of failing, so absence is
		// detected here and thrown as IOException, which fails the connect chain.
		if (!characteristics.containsKey(txUuid)) {
			throw new IOException("Couldn't find TX characteristic.");
		}

		if (!characteristics.containsKey(rxUuid)) {
			throw new IOException("Couldn't find RX characteristic.");
		}

		rxCharacteristic = characteristics.get(rxUuid);
		txCharacteristic = characteristics.get(txUuid);
		// Notifications are enabled only on RX; TX is used just for writes.
		return device.enableNotifications(rxCharacteristic);
	}

	private Void markConnected(Void v) {
		connected = true;
		return null;
	}

	private static Holder<byte[]> toRxData(String rxUuid, CharacteristicHandle characteristic) {
		if (characteristic == null){
			return null;
		}

		if (!rxUuid.equals(characteristic.getUuid())){
			return null;
		}

		byte[] rxValue = characteristic.getValue();
		return new Holder<>(rxValue);
	}

	private Promise<Void> handleError(Exception e) {
		service = null;
		txCharacteristic = null;
		rxCharacteristic = null;

		// A disconnect failure is only logged, so it cannot replace the original error e, which
		// finallyDo rethrows.
		return disconnect()
				.recover((error) -> {
					Log2.info(TAG, "Couldn't close BLE connection.");
					return null;
				})
				.finallyDo(() -> {
					throw e;
				});
	}

	@Override
	public Promise<Void> write(byte[] data, CancellationToken cancellationToken) {
		if(!connected) {
			return Async.failed(new NotConnectedException("not connected"));
		}

		CharacteristicHandle txchar = txCharacteristic;
		// Value and write type are set on the shared TX handle right before each write, so every
		// write goes without response.
		txchar.setValue(data);
		txchar.setWithResponse(false);

		return device.writeCharacteristic(txchar)
				.withCancellation(cancellationToken, true);
	}

	private Promise<Map<String, CharacteristicHandle>> findService(Void v) throws IOException {
		GattService newService = device.getService2(this.serviceUuid);
		if(newService == null) {
			throw new IOException("Couldn't find BT service.");
		}

		service = newService;
		// Keys of the returned map are these exact strings, which onCharacteristicsFound then
		// looks up.
		return newService.readCharacteristics(new String[]{ this.txUuid, this.rxUuid });
	}


	@Override
	public Observable<Void> observeConnectionState() {
		return connectionStateObserver;
	}


	@Override
	public Observable<byte[]> observeRxData() {
		return rxDataObserver;
	}


	@Override
	public Promise<Void> disconnect(){
		if (mtuSubscription != null){
			mtuSubscription.close();
			mtuSubscription = null;
		}

		// The connected flag is cleared whether the device disconnect succeeds or fails.
		return device.disconnect()
				.finallyDo(this::markDisconnected);
	}


	private Promise<Void> connectDevice(){
		return device.connect();
	}


	private void markDisconnected(){
		this.connected = false;
	}


	/**
	 * E.g. a granted MTU of 80 gives 77 bytes of payload per write.
	 */
	@Override
	public int getMaxPayloadSize(){
		// First byte in packet is GATT operation.
		// Next two bytes are the attribute handle (or something like that).
		return this.mtu - 3;
	}

}
