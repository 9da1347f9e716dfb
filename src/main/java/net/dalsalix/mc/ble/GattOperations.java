/*
 * Contract for a byte link over GATT: cancellable connect and chunk writes, a payload size limit,
 * observable incoming data and connection changes, and disconnect.
 */
package net.dalsalix.mc.ble;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.util.Observable;

public interface GattOperations {
    Promise<Void> connect(CancellationToken cancel);

    int getMaxPayloadSize();

    Observable<byte[]> observeRxData();

    Observable<Void> observeConnectionState();

    Promise<Void> write(byte[] chunk, CancellationToken cancel);

    Promise<Void> disconnect();
}
