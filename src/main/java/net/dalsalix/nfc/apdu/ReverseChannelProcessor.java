package net.dalsalix.nfc.apdu;

import java.io.IOException;

import net.dalsalix.iso7816.CommandApdu;
import net.dalsalix.iso7816.Iso7816Channel;
import net.dalsalix.iso7816.Iso7816Constants;

/**
 * An APDU processor which provides an Iso7816Channel for an active connection.
 */
public class ReverseChannelProcessor extends ResponseProcessor {

    /**
     * Increased on every select and reset. A channel keeps the value it was created with and
     * refuses to deliver once the two differ.
     */
    private int tagCounter = 0;

    public interface ChannelListener {
        void onChannel(Iso7816Channel channel);
    }

    private final ChannelListener listener;
    private ReverseChannel channel;

    public ReverseChannelProcessor(
        byte[] appId,
        ChannelListener listener)
    {
        super(appId);
        this.listener = listener;
    }

    @Override
    public void reset(int reason) {
        super.reset(reason);
        // Replies still pending on the old channel now fail with "Tag lost." in deliver.
        tagCounter++;
        if (channel != null) {
            channel.invalidate();
            channel = null;
        }
    }

    protected void onSelected(CommandApdu cmdApdu) {
        super.onSelected(cmdApdu);
        // A re-select also starts a new tag session, so a channel created before it can no longer
        // answer.
        tagCounter++;
        if (channel != null) {
            channel.invalidate();
            channel = null;
        }
    }

    protected boolean handleCommand(CommandApdu cmdApdu, ResponseCallback responseCallback) {
        // Only CLA 74, INS 72 commands reach the channel. Everything else is answered with
        // SW_FUNCTION_NOT_SUPPORTED.
        if (cmdApdu.getCla() != (byte)0x74 ||
            cmdApdu.getIns() != (byte) 0x72)
        {
            return false;
        }

        // Once a channel exists, each such command carries the reply to the channel's pending
        // transceive.
        if (channel != null) {
            channel.offerData(cmdApdu.getData());
            return true;
        }

        // A channel is opened only by a command with no data. Data sent while no channel exists is
        // rejected.
        if (cmdApdu.getData() != null && cmdApdu.getData().length != 0) {
            return false;
        }

        // The sink keeps this command's responseCallback. Responses to every later command also go
        // out through it, while process returns null for those commands.
        channel = new ReverseChannel(tagCounter, new ReverseChannel.ChannelSink() {
            @Override
            public void onEmpty(int tagCounter) {
                // Sent when the channel is deselected, as the final response.
                byte[] data = Iso7816Constants.secondCheckBytes;
                deliver(tagCounter, data);
            }

            @Override
            public void onData(int tagCounter, byte[] data) {
                // Response data followed by SW_OK. For example, 3 data bytes plus the 2-byte SW
                // give a 5-byte reply.
                byte[] reply = new byte[data.length + StatusWords.SW_OK.length];
                System.arraycopy(data, 0, reply, 0, data.length);
                System.arraycopy(StatusWords.SW_OK, 0, reply, data.length, StatusWords.SW_OK.length);
                deliver(tagCounter, reply);
            }

            private void deliver(int tagCounter, byte[] data) {
                try {
                    // A mismatch means a reset or re-select happened after this channel was
                    // created.
                    if (ReverseChannelProcessor.this.tagCounter != tagCounter)
                        throw new IOException("Tag lost.");
                    responseCallback.onResponse(data);
                } catch (Throwable e) {
                    // Rethrows IOException unchanged, even from onEmpty, which declares no checked
                    // exception.
                    throw rethrow(e);
                }
            }

            // Rethrows the given throwable unchanged, without declaring checked exceptions.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });

        // The channel is stored before the listener sees it, so the next command can already be
        // routed to offerData.
        if (listener != null)
            listener.onChannel(channel);

        return true;
    }

    /**
     * Channel in which the card side sends requests as response APDUs and reads replies from the
     * next command. States: connect moves NotConnected to Idle. transceive moves Idle to
     * WaitingForData. offerData moves it to DataAvailable, and reading the data returns it to
     * Idle. Deactivated is final.
     */
    private static class ReverseChannel implements Iso7816Channel {

        public interface ChannelSink {
            void onEmpty(int tagCounter);
            void onData(int tagCounter, byte[] data) throws IOException;
        }

        private enum ChannelState {
            NotConnected,
            Idle,
            WaitingForData,
            DataAvailable,
            Deactivated
        }

        private final int channelId;
        private final ChannelSink callback;
        /**
         * This is the thread that called process. offerData runs there, so a transceive blocking
         * on it would never receive its reply.
         */
        private final long ownerThreadId;
        private ChannelState state;
        private final Object lock = new Object();
        private byte[] pendingData;
        private int timeoutMs;

        public ReverseChannel(int channelId, ChannelSink callback) {
            this.channelId = channelId;
            this.callback = callback;
            this.state = ChannelState.NotConnected;
            this.ownerThreadId = Thread.currentThread().getId();
            this.timeoutMs = 5000;
        }

        private void ensureBackgroundThread() {
            if (Thread.currentThread().getId() == ownerThreadId)
                throw new IllegalStateException("Must not be called on main thread.");
        }

        @Override
        public void connect() throws IOException {
            ensureBackgroundThread();
            synchronized (lock) {
                if (state == ChannelState.Deactivated)
                    throw new IOException("Tag lost.");
                if (state != ChannelState.NotConnected)
                    throw new IllegalStateException("Already connected.");
                state = ChannelState.Idle;
            }
        }

        @Override
        public void setTimeout(int timeoutMs) {
            synchronized (lock) {
                this.timeoutMs = timeoutMs;
                // Wakes a waiting transceive so it re-checks the remaining time against the new
                // timeout.
                lock.notifyAll();
            }
        }

        @Override
        public byte[] transceive(byte[] request) throws IOException {
            ensureBackgroundThread();
            synchronized (lock) {
                if (state == ChannelState.Deactivated)
                    throw new IOException("Tag lost.");
                if (state != ChannelState.Idle)
                    throw new IllegalStateException();
                // Set before onData so that a reply arriving through offerData during or right
                // after sending finds WaitingForData. onData is then called outside the lock.
                state = ChannelState.WaitingForData;
            }

            try {
                callback.onData(channelId, request);
            } catch (IOException e) {
                // A failed send, for example after the tag changed, ends the channel for good.
                invalidate();
                throw e;
            }

            synchronized (lock) {
                long start = System.currentTimeMillis();
                // The loop guards against spurious wakeups and against notifies from setTimeout.
                // Each wait gets only the remaining time. Example: timeout 5000 ms, woken after
                // 1200 ms, next wait 3800 ms. A timeout of 0 or less means no wait at all, and the
                // call ends with "Timeout.".
                for (long elapsed = 0; state == ChannelState.WaitingForData && elapsed < timeoutMs; elapsed = System.currentTimeMillis() - start) {
                    try {
                        lock.wait(timeoutMs - elapsed);
                    } catch (InterruptedException e) {
                        throw new IOException("Interrupted.");
                    }
                }

                // A disconnect during the wait leaves NotConnected, and invalidate or deselect
                // leave Deactivated.
                switch (state) {
                    case NotConnected:
                        throw new IOException("Connection closed.");
                    case Deactivated:
                        throw new IOException("Tag lost.");
                    case DataAvailable:
                        byte[] data = pendingData;
                        pendingData = null;
                        state = ChannelState.Idle;
                        return data;
                    case WaitingForData:
                        throw new IOException("Timeout.");
                    default:
                        throw new IllegalStateException();
                }
            }
        }

        @Override
        public void disconnect() {
            synchronized (lock) {
                if (state == ChannelState.Deactivated)
                    return;
                // Drops any unread reply. After NotConnected, connect may be called again.
                if (state != ChannelState.Idle)
                    pendingData = null;
                state = ChannelState.NotConnected;
                lock.notifyAll();
            }
        }

        public boolean offerData(byte[] cmdApdu) {
            if (cmdApdu == null)
                return false;
            synchronized (lock) {
                // A reply arriving while no transceive is waiting, or a second reply, throws out
                // of process.
                if (state != ChannelState.WaitingForData || pendingData != null)
                    throw new IllegalStateException();
                pendingData = cmdApdu;
                state = ChannelState.DataAvailable;
                lock.notifyAll();
                return true;
            }
        }

        @Override
        public String describe() {
            return "reverseCE(" + channelId + ")";
        }

        /**
         * Final state, like deselect, but no closing response is sent.
         */
        public void invalidate() {
            synchronized (lock) {
                state = ChannelState.Deactivated;
                pendingData = null;
                lock.notifyAll();
            }
        }

        @Override
        public void deselect() {
            synchronized (lock) {
                if (state == ChannelState.Deactivated)
                    return;
                state = ChannelState.Deactivated;
                pendingData = null;
                lock.notifyAll();
            }

            // Called outside the lock, and only by the first deselect, because later calls return
            // early.
            callback.onEmpty(channelId);
        }
    }
}
