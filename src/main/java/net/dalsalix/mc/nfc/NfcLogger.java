/*
 * Records NFC tag operations in a bounded in-memory event log. wrapWithLogging returns a decorator
 * around an NdefTagOperations that sends connect, write, read and close through logCall, which
 * times the call and appends an NdefEvent for its success or failure. The events list is a static
 * store shared by all wrappers and guarded by its own monitor; getEvents hands out copies. Each
 * wrapper tags its events with a connection id taken from a static counter.
 */
package net.dalsalix.mc.nfc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.dalsalix.iso7816.NdefTagOperations;
import net.dalsalix.mc.model.NdefEvent;
import net.dalsalix.mc.util.Supplier;

public class NfcLogger {
    private static final int maxEvents = 100;

    private static final LinkedList<NdefEvent> events = new LinkedList<>();

    private static int connectionCount = 0;

    /**
     * Returns a snapshot copied under the lock, so callers may iterate it while new events arrive.
     */
    public static List<NdefEvent> getEvents() {
        synchronized(events) {
            return new ArrayList<>(events);
        }
    }

    public static NdefTagOperations wrapWithLogging(final NdefTagOperations ops) {
        if (ops == null) {
            return null;
        }
        // Ids start at 0 and rise by one with each wrap, shared by all wrappers.
        final int id = connectionCount++;
        return new NdefTagOperations() {
            // The start time is kept both as a wall-clock Date and as nanoTime converted to
            // milliseconds; the duration is also in milliseconds. A failure event carries the
            // input bytes and, for IOException or RuntimeException only, the exception text; a
            // success event carries the output. The original throwable is then rethrown unchanged.
            private byte[] logCall(String method, String tagDescription, byte[] input, Supplier<byte[], IOException> target) {
                Exception exception = null;
                Date startTimestamp = new Date();
                long startAbs = System.nanoTime();
                byte[] output;
                try {
                    output = target.invoke();
                } catch (Throwable e) {
                    if (e instanceof IOException || e instanceof RuntimeException) {
                        exception = (Exception) e;
                    }
                    long endAbs = System.nanoTime();
                    long durationNs = endAbs - startAbs;
                    addEvent(new NdefEvent(id, startTimestamp, startAbs / 1e6, durationNs / 1e6f, false, null, null, input, method, exception == null ? null : exception.toString(), tagDescription));
                    // These overrides declare no IOException, so a checked exception from the
                    // supplier leaves them undeclared through rethrowUnchecked.
                    throw rethrowUnchecked(e);
                }
                long endAbs = System.nanoTime();
                long durationNs = endAbs - startAbs;
                addEvent(new NdefEvent(id, startTimestamp, startAbs / 1e6, durationNs / 1e6f, true, null, null, output, method, null, tagDescription));
                return output;
            }

            @Override
            public void connect() {
                logCall("connect", describe(), null, new Supplier<byte[], IOException>() {
                    @Override
                    public byte[] invoke() throws IOException {
                        // The output logged for a connect is the cached message read right after
                        // connecting.
                        ops.connect();
                        return ops.getCachedMessage();
                    }
                });
            }

            @Override
            public void writeMessage(byte[] data) {
                logCall("write", null, data, new Supplier<byte[], IOException>() {
                    @Override
                    public byte[] invoke() throws IOException {
                        ops.writeMessage(data);
                        return data;
                    }
                });
            }

            @Override
            public void close() {
                logCall("close", null, null, new Supplier<byte[], IOException>() {
                    @Override
                    public byte[] invoke() throws IOException {
                        ops.close();
                        return null;
                    }
                });
            }

            // Passed straight through with no event, like getMaxMessageSize.
            @Override
            public byte[] getCachedMessage() {
                return ops.getCachedMessage();
            }

            @Override
            public byte[] readMessage() {
                return logCall("get", null, null, new Supplier<byte[], IOException>() {
                    @Override
                    public byte[] invoke() throws IOException {
                        return ops.readMessage();
                    }
                });
            }

            @Override
            public String describe() {
                return "NfcLogger->" + ops.describe();
            }

            @Override
            public int getMaxMessageSize() {
                return ops.getMaxMessageSize();
            }
        };
    }

    /**
     * Keeps at most maxEvents (100) entries by dropping the oldest after each add.
     */
    private static void addEvent(NdefEvent event) {
        synchronized(events) {
            events.add(event);
            while (events.size() > maxEvents) {
                events.removeFirst();
            }
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // The cast to T is erased, so nothing is checked at runtime and the throwable is thrown as
        // it is; the RuntimeException return type only lets callers write throw.
        throw (T) throwable;
    }

}
