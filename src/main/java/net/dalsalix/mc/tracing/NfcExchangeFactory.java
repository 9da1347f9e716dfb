/*
 * Contract for NFC exchanges: sendNfcBytes sends raw bytes as a TransceiveTask, and sendNfcRequest
 * runs a request over an NfcChannel; both report float progress and accept cancellation.
 */
package net.dalsalix.mc.tracing;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.nfc.NfcChannel;
import net.dalsalix.mc.util.Callback;

public interface NfcExchangeFactory {
    TransceiveTask<String> sendNfcBytes(byte[] bytes, String lastProgress, Callback<Float, RuntimeException> progress, CancellationToken cancellationToken);

    Promise<String> sendNfcRequest(NfcChannel channel, String contentType, Integer timeout, Callback<Float, RuntimeException> progress, CancellationToken cancellationToken);
}
