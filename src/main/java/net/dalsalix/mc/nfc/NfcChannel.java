/*
 * Promise-based NFC link: connect, write bytes and read bytes each take a cancellation token;
 * close takes none.
 */
package net.dalsalix.mc.nfc;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;

public interface NfcChannel {
    Promise<Void> connect(CancellationToken cancellationToken);

    Promise<Void> write(byte[] data, CancellationToken cancellationToken);

    Promise<byte[]> read(CancellationToken cancellationToken);

    Promise<Void> close();
}
