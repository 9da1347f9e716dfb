/*
 * Adapts tag and transceiver connections to the promise-based NfcChannel and SessionContext
 * interfaces and layers behavior onto them. withConnectionResult runs a blocking body between
 * connect and close inside Async.fromCallable; disconnect uses it to deselect, and withConnection
 * runs an async body and then chains disconnect. wrapDevice turns a synchronous Transceiver into a
 * channel whose write starts one transceive and whose read hands back that single pending result.
 * bindScheduler, withLogging and asSession each wrap any NfcChannel, so they can be stacked, and
 * connectionCount is static state shared by every logging wrapper.
 */
package net.dalsalix.mc.util;

import java.io.IOException;

import net.dalsalix.iso7816.Deselectable;
import net.dalsalix.iso7816.NdefTag;
import net.dalsalix.iso7816.NdefTagOperations;
import net.dalsalix.iso7816.Transceiver;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Scheduler;
import net.dalsalix.mc.nfc.NfcChannel;
import net.dalsalix.mc.protocol.SessionContext;
import net.dalsalix.mc.protocol.codec.Serialization;

public class ConnectionSupport {
    private final static String TAG = "h";

    /**
     * Supplies each withLogging wrapper with its id and is shared by all of them.
     */
    private static int connectionCount;

    /**
     * Only a Deselectable transceiver gets deselected; any other resolves at once with null. The
     * deselect runs inside a connect and close cycle, and any failure, including a failed connect,
     * is logged and turned into a null result, so the returned promise does not fail because of
     * these steps.
     */
    public static Promise<Void> disconnect(NdefTagOperations transceiver) {
        if (!(transceiver instanceof Deselectable)) {
            return Async.completedWith(null);
        }

        final Deselectable deselectable = (Deselectable)transceiver;

        return ConnectionSupport.<Void>withConnectionResult(
                transceiver,
                (ops) -> {
                    deselectable.deselect();
                    return null;
                }
            )
            .recover((e) -> {
                // Ignore errors during deselect.
                Log2.debug(TAG, "forceDisconnection() raised an exception - nothing to worry about.");
                return null;
            });
    }

    /**
     * Invokes inner through Async.invokeDirect and chains disconnect(transceiver) after its
     * promise with thenRun.
     */
    public static <T> Promise<T> withConnection(NdefTagOperations transceiver, Supplier<Promise<T>, RuntimeException> inner) {
        return Async.<T>invokeDirect(inner)
            .thenRun(() -> disconnect(transceiver));
    }

    /**
     * connect runs before the try, so if it throws, close is not called. Once connected, close
     * runs after inner even if inner throws, and a failing close is only logged, so it never
     * replaces inner's result or exception.
     */
    public static <T> Promise<T> withConnectionResult(NdefTagOperations transceiver, Function<NdefTagOperations, T, Exception> inner) {
        return Async.fromCallable(() -> {
            transceiver.connect();
            try {
                return inner.invoke(transceiver);
            } finally {
                try {
                    transceiver.close();
                } catch(Exception e) {
                    Log2.debug(TAG, "Couldn't close connection.", e);
                }
            }
        });
    }

    /**
     * Delegates every NdefTag operation to ops, except deselect, which runs onDeselect or does
     * nothing when onDeselect is null.
     */
    public static NdefTag asConnection(NdefTagOperations ops, ThrowingRunnable<IOException> onDeselect) {
        return new NdefTag() {
            @Override
            public void connect() throws IOException {
                ops.connect();
            }

            @Override
            public void writeMessage(byte[] newMessage) throws IOException {
                ops.writeMessage(newMessage);
            }

            @Override
            public void close() {
                ops.close();
            }

            @Override
            public byte[] getCachedMessage() {
                return ops.getCachedMessage();
            }

            @Override
            public byte[] readMessage() throws IOException {
                return ops.readMessage();
            }

            @Override
            public String describe() {
                return ops.describe();
            }

            @Override
            public int getMaxMessageSize() {
                return ops.getMaxMessageSize();
            }

            @Override
            public void deselect() throws IOException {
                if (onDeselect != null) {
                    onDeselect.invoke();
                }
            }
        };
    }

    /**
     * Allows one request in flight at a time: write starts a transceive and stores its promise,
     * and read takes that promise and clears the slot. A second write before a read fails with
     * IllegalStateException, and so does a read with no write before it.
     */
    public static NfcChannel wrapDevice(Transceiver transceiver) {
        return new NfcChannel() {
            // Holds the transceive promise between write and read; null means no exchange is in
            // flight.
            private Promise<byte[]> pendingResponse;

            @Override
            public Promise<Void> close() {
                return Async.fromCallable(() -> {
                    transceiver.disconnect();
                    return null;
                });
            }

            @Override
            public Promise<Void> connect(CancellationToken cancellationToken) {
                return Async.fromCallable(() -> {
                    cancellationToken.throwIfCancelled();
                    transceiver.connect();
                    return null;
                })
                .then((o) -> {
                    // Clearing after connecting stops a response left over from an earlier
                    // connection from being read.
                    this.pendingResponse = null;
                    return null;
                });
            }

            @Override
            public Promise<Void> write(byte[] request, CancellationToken cancellationToken) {
                if (this.pendingResponse != null) {
                    return Async.failed(
                        new IllegalStateException("response pending"));
                }

                // The transceive bytes are kept here rather than returned: the write promise
                // resolves with no value once the response arrives, and the bytes come from read.
                this.pendingResponse = Async.fromCallable(() -> {
                    cancellationToken.throwIfCancelled();
                    return transceiver.transceive(request);
                }).withCancellation(cancellationToken, true);

                return this.pendingResponse
                  .recover(e -> {
                    this.pendingResponse = null;
                    throw rethrow(e);
                  })
                  .toVoid();
            }

            @Override
            public Promise<byte[]> read(CancellationToken cancellationToken) {
                // A cancelled token fails the read at once without touching pendingResponse, so
                // the response is still there for a later read.
                try {
                    cancellationToken.throwIfCancelled();
                } catch (Exception e) {
                    return Async.failed(e);
                }

                Promise<byte[]> promise = this.pendingResponse;
                if (promise == null) {
                    return Async.failed(new IllegalStateException("no response pending"));
                }

                // Clearing before returning lets the next write proceed, and each response can be
                // read only once.
                this.pendingResponse = null;
                return promise.withCancellation(cancellationToken, true);
            }
        };
    }

    /**
     * Routes every call to channel through Async.runOnDefault with the given scheduler and adds no
     * other behavior.
     */
    public static NfcChannel bindScheduler(Scheduler scheduler, NfcChannel channel) {
        return new NfcChannel() {
            @Override
            public Promise<Void> close() {
                return Async.runOnDefault(scheduler, channel::close);
            }

            @Override
            public Promise<Void> connect(CancellationToken cancellationToken) {
                return Async.runOnDefault(scheduler, () -> channel.connect(cancellationToken));
            }

            @Override
            public Promise<Void> write(byte[] request, CancellationToken cancellationToken) {
                return Async.runOnDefault(scheduler, () -> channel.write(request, cancellationToken));
            }

            @Override
            public Promise<byte[]> read(CancellationToken cancellationToken) {
                return Async.runOnDefault(scheduler, () -> channel.read(cancellationToken));
            }
        };
    }

    /**
     * A null channel returns null instead of a wrapper. Each wrapper takes the next number from
     * connectionCount; for example, the first channel wrapped logs as "AsyncDataConnection 0".
     */
    public static NfcChannel withLogging(NfcChannel channel) {
        if (channel == null) {
            return null;
        }

        int id = connectionCount++;

        return new NfcChannel() {
            @Override
            public Promise<Void> close() {
                return logged(channel::close, "closeAsync", null, null);
            }

            @Override
            public Promise<Void> connect(CancellationToken cancellationToken) {
                return logged(() -> channel.connect(cancellationToken), "connectAsync", null, null);
            }

            @Override
            public Promise<Void> write(byte[] request, CancellationToken cancellationToken) {
                // The request is logged in hex when the write starts, and read logs the response
                // in hex when it completes.
                return logged(() -> channel.write(request, cancellationToken), "transmitAsync", Serialization.toHex(request), null);
            }

            @Override
            public Promise<byte[]> read(CancellationToken cancellationToken) {
                return logged(() -> channel.read(cancellationToken), "receiveAsync", null, Serialization::toHex);
            }

            @SuppressWarnings("unchecked")
            private <TOut> Promise<TOut> logged(Supplier<Promise<TOut>, RuntimeException> action, String name, String stringifiedInput, Function<TOut, String, RuntimeException> stringifyOutput) {
                log(name + " start" + (stringifiedInput != null ? " Out: " + stringifiedInput : ""));

                return Async.<TOut>invokeDirect(action)
                    .recover(e -> { log(name + " failed. " + e); throw rethrow(e); })
                    .then(o -> {
                        String stringifiedOutput = null;
                        if (stringifyOutput != null) {
                            stringifiedOutput = stringifyOutput.invoke(o);
                        }

                        log(name + " completed" + (stringifyOutput != null ? "In: " + stringifiedOutput : ""));
                        return o;
                    });
            }

            private void log(String message) {
                Log2.debug(TAG, "AsyncDataConnection " + id + ": " + message);
            }
        };
    }

    /**
     * Forwards every channel operation unchanged and adds only the fixed version number.
     */
    public static SessionContext asSession(NfcChannel channel, int version) {
        return new SessionContext() {
            @Override
            public Promise<Void> close() { return channel.close(); }

            @Override
            public Promise<Void> connect(CancellationToken cancellationToken) {
                return channel.connect(cancellationToken);
            }

            @Override
            public Promise<Void> write(byte[] request, CancellationToken cancellationToken) {
                return channel.write(request, cancellationToken);
            }

            @Override
            public Promise<byte[]> read(CancellationToken cancellationToken) {
                return channel.read(cancellationToken);
            }

            @Override
            public int getVersion() {
                return version;
            }
        };
    }

    // Rethrows any exception without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception passes the compiler as if it were
        // unchecked; the RuntimeException return type lets callers write "throw rethrow(e)",
        // although the method never returns.
        throw (T) thrown;
    }
}
