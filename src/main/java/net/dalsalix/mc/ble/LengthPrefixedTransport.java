/*
 * Wraps another NfcChannel so that each message travels behind a two-byte big-endian length
 * header. Writes put the header in front of the body and pass one buffer down. Reads call the
 * inner read repeatedly, take the length from the first chunk and append chunks until that many
 * bytes are collected, then return the body. Connect and close pass straight through.
 */
package net.dalsalix.mc.ble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.CancellationTokens;
import net.dalsalix.mc.async.LoopControl;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.nfc.NfcChannel;
import net.dalsalix.mc.util.Holder;

public class LengthPrefixedTransport implements NfcChannel {

    private final NfcChannel impl;

    public LengthPrefixedTransport(NfcChannel impl) {
        this.impl = impl;
    }

    @Override
    public Promise<Void> close() {
        return impl.close();
    }

    @Override
    public Promise<Void> connect(CancellationToken cancellationToken) {
        return impl.connect(cancellationToken);
    }

    @Override
    public Promise<Void> write(byte[] data, CancellationToken cancellationToken) {
        // The capacity covers the body plus the two header bytes, so a 300-byte message goes out
        // as 0x01 0x2C followed by the data.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length + 2);
        baos.write(data.length >> 8);
        baos.write(data.length & 0xff);
        try {
            baos.write(data);
        } catch (IOException exc) {
            // Should never happen.
            throw new RuntimeException(exc);
        }
        return impl.write(baos.toByteArray(), cancellationToken);
    }

    @Override
    public Promise<byte[]> read(CancellationToken cancellationToken) {

        // Stays null until the first chunk arrives; it and baos are shared by every loop iteration
        // of this one read.
        Holder<Integer> length = new Holder<Integer>();
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        return Async.loopUntil(() -> readFrame(cancellationToken, length, baos), cancellationToken)
                .then(done -> finishFrame(baos, length, done));
    }

    private Promise<LoopControl> readFrame(CancellationToken cancellationToken, Holder<Integer> length, ByteArrayOutputStream baos) {
        return Async
                .invokeDirect(() -> readRaw(cancellationToken))
                .then(data -> appendFrameChunk(length, baos, data));
    }

    private static byte[] finishFrame(ByteArrayOutputStream baos, Holder<Integer> length, Void done) throws IOException {
        // The loop stops once the collected size reaches the header length, so a chunk with extra
        // bytes leaves a larger size here and the message is rejected. A zero header with no body
        // yields an empty array.
        if (baos.size() != length.value) {
            throw new IOException();
        }
        return baos.toByteArray();
    }

    private static LoopControl appendFrameChunk(Holder<Integer> length, ByteArrayOutputStream baos, byte[] data) throws IOException {
        // An empty inner read counts as a broken message, not as "no data yet".
        if (data.length == 0) {
            throw new IOException();
        }
        int startOffset = 0;
        if (length.value == null) {
            if (data.length < 2) {
                throw new IOException();
            }
            // Example: header bytes 0x01 0x2C give 256 + 44 = 300 body bytes to collect.
            length.value = ((int) data[0] & 0xFF) << 8 | ((int) data[1] & 0xFF);
            startOffset = 2;
        }
        baos.write(data, startOffset, data.length - startOffset);
        return baos.size() < length.value ? LoopControl.Continue : LoopControl.Break;
    }

    private Promise<byte[]> readRaw(CancellationToken cancellationToken) {
        // A new derived token is made for every inner read, so the 5000 ms applies to each chunk
        // rather than to the whole message.
        CancellationToken withTimeout = CancellationTokens.withDelay(cancellationToken, 5000);
        return impl.read(withTimeout);
    }
}
