/*
 * Carries messages over a BLE link as numbered frames, sending up to a negotiated window of frames
 * before it needs acknowledgements, and resending what the peer reports lost or what times out.
 * connect subscribes to the link's connection and receive events, connects, then sends a hello
 * frame to learn the peer's MTU and window size. Each read or write runs transferData, which
 * repeats sendWindow: take at most one incoming frame from packetChannel, let exchangeFrame update
 * the acknowledgement and sequence state, then write a frame with an acknowledgement and the next
 * part of the payload. Only one read or write may run at a time; in-order payloads collect in
 * inbox and are handed to reads. Every frame ends with a sequence byte and an acknowledgement
 * byte, and frame IDs count from 0 to 126, with 0x7F meaning no payload.
 */
package net.dalsalix.mc.ble;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.CancellationTokens;
import net.dalsalix.mc.async.LoopControl;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.async.ValueQueue;
import net.dalsalix.mc.nfc.NfcChannel;
import net.dalsalix.mc.util.Holder;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Subscription;

/**
 * Reliable, ordered message transport over BLE frames, using a sliding window with
 * acknowledgements and retransmission.
 */
public class ReliableBleTransport implements NfcChannel {

    private final static String TAG = "y";

    private final GattOperations bleDevice;
    private final int localWindowSize;

    /**
     * ID of the last data frame accepted in order; every outgoing acknowledgement byte carries it.
     */
    private int receiveSeq;
    /**
     * ID of the most recently sent data frame; the next frame gets nextFrameId(sendSeq), and
     * exchangeFrame rewinds it to resend.
     */
    private int sendSeq;

    /**
     * Flag holder of the running read or write, null when idle; onConnectionLost sets it to true
     * so that the running loop fails with NotConnectedException.
     */
    private Holder<Boolean> pendingOperation;
    private Subscription connectionSubscription;
    private Subscription dataSubscription;
    /**
     * Frames from the receive subscription wait here until the handshake or sendWindow takes them.
     */
    private final ValueQueue<byte[]> packetChannel = new ValueQueue<byte[]>();
    /**
     * Complete in-order payloads, handed to reads oldest first.
     */
    private final Queue<byte[]> inbox = new ArrayDeque<byte[]>();

    /**
     * Frame size in bytes, including the two control bytes; it stays 20 until exchangeFrame adopts
     * the peer's MTU.
     */
    private int mtu = 20;
    private HelloResponse peerHello = null;
    /**
     * Negative until a hello from the peer is accepted; after that it holds the peer's window,
     * shrunk on receive timeouts.
     */
    private int windowSize = -1;
    private long receiveTimeoutMs = 750;
    private long sendTimeoutMs  = 2000;
    private ConnectionState connectionState = ConnectionState.NotConnected;

    public ReliableBleTransport(GattOperations bleDevice, int localWindowSize) {
        // The window is limited to 63 so that, among the 127 IDs, the IDs awaiting acknowledgement
        // and the 63 IDs just before them never overlap; exchangeFrame relies on this to tell new
        // acknowledgements from old ones.
        if (localWindowSize <= 0 || localWindowSize > 0x3F) throw new IllegalArgumentException();
        this.bleDevice = bleDevice;
        this.localWindowSize = localWindowSize;
    }

    @Override
    public Promise<Void> connect(CancellationToken cancellationToken) {
        // A connect that is still running (Connecting) is refused as well.
        if (connectionState != ConnectionState.NotConnected) {
            return Async.failed(new IllegalStateException("already connected"));
        }

        // Subscriptions are only created when missing; releaseResources clears both, so a connect
        // after close or after a lost link subscribes again.
        if (connectionSubscription == null) {
            connectionSubscription = bleDevice.observeConnectionState().addObserver(this::onConnectionLost);
        }
        if (dataSubscription == null) {
            dataSubscription = bleDevice.observeRxData().addObserver(this::onPacketReceived);
        }
        peerHello = null;
        inbox.clear();
        connectionState = ConnectionState.Connecting;

        // Any failure, of the link connect or of the handshake, closes the transport and is then
        // rethrown to the caller.
        return Async.invokeDirect(() -> connectDevice(cancellationToken))
                .thenCompose(connected -> onConnected(cancellationToken, connected))
                .recoverCompose(t -> recoverAfterFailure(t));
    }

    @Override
    public Promise<Void> write(byte[] data, CancellationToken cancellationToken) {
        return transferData(data, false, cancellationToken).toVoid();
    }

    @Override
    public Promise<byte[]> read(CancellationToken cancellationToken) {
        return transferData(null, true, cancellationToken);
    }

    @Override
    public Promise<Void> close() {
        // Only a link that reached Connected gets the disconnect frame.
        boolean wasConnected = connectionState == ConnectionState.Connected;
        // Set before releasing, so that frames still arriving are dropped by onPacketReceived.
        connectionState = ConnectionState.NotConnected;

        releaseResources();

        Promise<Void> chain;
        if (wasConnected) {
            // Tell the peer that we disconnect.
            CancellationToken cancellationToken = CancellationTokens.cancelAfter(500);
            // The disconnect frame and the 50 ms pause share one 500 ms token; a failure is only
            // logged, so the chain still completes and the link disconnect below still runs.
            chain = bleDevice.write(new byte[]{ 1 }, cancellationToken)
                    .thenCompose(result -> delayBeforeNext(cancellationToken, result))
                    .recover(t -> ReliableBleTransport.logDisconnectFailure(t));
        } else {
            chain = Async.completed();
        }

        // Receives the chain's outcome, success or failure, and disconnects the link in either
        // case.
        return chain.handleCompose(this::openNotifications);
    }

    /**
     * Ignores the result it is given and only disconnects the link.
     */
    private Promise<Void> openNotifications(Result<? extends Void> result) {
        return bleDevice.disconnect();
    }

    // Short pause after the disconnect frame.
    private static Promise<Void> delayBeforeNext(CancellationToken cancellationToken, Void result) {
        return Async.delay(50L, cancellationToken);
    }

    private static Void logDisconnectFailure(Exception exc) {
        Log2.info(TAG, "Couldn't send disconnect frame to BLE peer. " + exc.getMessage());
        return null;
    }

    //
    // Implementation.
    //

    private Promise<byte[]> transferData(byte[] writeData, boolean receiveData, CancellationToken cancellationToken) {
        // Only a write can pass an empty array; a read passes null.
        if (writeData != null && writeData.length == 0) {
            return Async.failed(new IllegalArgumentException());
        }
        if (pendingOperation != null) {
            return Async.failed(new IllegalStateException("operation already pending"));
        }
        if (connectionState != ConnectionState.Connected) {
            return Async.failed(new IOException("not connected"));
        }
        if (receiveData) {
            // A message that is already queued, such as one that arrived during an earlier write,
            // is returned without any frame exchange.
            byte[] queuedData = inbox.poll();
            if (queuedData != null) {
                return Async.completedWith(queuedData);
            }
        }

        // handoff is shared with onConnectionLost through pendingOperation; once true, the frame
        // loop stops with NotConnectedException.
        final Holder<Boolean> handoff = pendingOperation = new Holder<>(false);
        final int writeLength = writeData == null ? 0 : writeData.length;
        // The oldest ID not yet acknowledged, the window base; with sendSeq 4 the first frame is
        // 5, so the base is 5.
        final Holder<Integer> receivedSeq = new Holder<>(nextFrameId(sendSeq));
        // Bytes the peer has acknowledged, counted as maxPayloadSize per frame, so after a short
        // final frame it can pass writeLength.
        final Holder<Integer> receivedCount = new Holder<>(0);
        // The furthest sentCount reached; sentCount itself goes back on retransmission.
        final Holder<Integer> highestSent = new Holder<>(0);
        final Holder<Integer> sentCount = new Holder<>(0);
        // Frames sent since the last one that requested an acknowledgement.
        final Holder<Integer> burstSize = new Holder<>(0);
        // A write needs no incoming data, so it starts done; a read becomes done once one in-order
        // payload is queued.
        final Holder<Boolean> workDone = new Holder<>(!receiveData);
        // A read has nothing to send, so its last packet counts as sent from the start.
        final Holder<Boolean> isLastWritePacket = new Holder<>(writeData == null || writeLength == 0);

        return Async.completedWith(false)
                .thenCompose(later -> sendWindowAndReceive(
                        receivedSeq,
                        writeData,
                        sentCount,
                        writeLength,
                        handoff,
                        cancellationToken,
                        receivedCount,
                        burstSize,
                        workDone,
                        highestSent,
                        isLastWritePacket,
                        receiveData,
                        later));
    }

    /**
     * Repeats the frame exchange until the operation is complete, then returns the next
     * received message when reading.
     * @return receivedMessage Or null
     */
    private Promise<byte[]> sendWindowAndReceive(
            Holder<Integer> receivedSeq,
            byte[] writeData,
            Holder<Integer> sentCount,
            int writeLength,
            Holder<Boolean> handoff,
            CancellationToken cancellationToken,
            Holder<Integer> receivedCount,
            Holder<Integer> burstSize,
            Holder<Boolean> workDone,
            Holder<Integer> highestSent,
            Holder<Boolean>isLastWritePacket,
            boolean receiveData,
            Boolean later
    ){
        // Each round is one sendWindow call; the loop ends when a round yields Break or fails.
        return Async.loopUntil(() -> sendWindow(
                receivedSeq,
                writeData,
                sentCount,
                writeLength,
                handoff,
                cancellationToken,
                receivedCount,
                burstSize,
                workDone,
                highestSent,
                isLastWritePacket), cancellationToken)
                .then(receivedPackage -> takeQueuedPacket(receiveData, receivedPackage))
                // Set pendingOperation to null then done
                .finallyDo(() -> markPendingDone(handoff));
    }

    /**
     * One round of the exchange: waits for an incoming frame, then answers with an
     * acknowledgement and, if possible, the next part of the data.
     */
    private Promise<LoopControl> sendWindow(
            Holder<Integer> receivedSeq,
            byte[] writeData,
            Holder<Integer> sentCount,
            int writeLength,
            Holder<Boolean> handoff,
            CancellationToken cancellationToken,
            Holder<Integer> receivedCount,
            Holder<Integer>burstSize,
            Holder<Boolean> workDone,
            Holder<Integer> highestSent,
            Holder<Boolean> isLastWritePacket){

        // Set when the peer asks for an acknowledgement or frames are missing; it forces a
        // response frame even when nothing is left to send.
        final Holder<Boolean> needToResend = new Holder<Boolean>(false);
        // Set when a frame arrives ahead of the expected ID; it adds the retransmission bit to the
        // acknowledgement.
        final Holder<Boolean> receivedDataDiffering = new Holder<Boolean>(false);

        // Wait for incoming frames with a timeout only if nothing more can be sent right now.
        int sendSpace = frameIdDistance(nextFrameId(sendSeq), receivedSeq.value);
        // sendSpace counts frames sent but not yet acknowledged: base 5 with last sent 7 gives
        // frameIdDistance(8, 5) = 3. sendIsFull holds for reads, for a full window, or when every
        // byte has been sent.
        final boolean sendIsFull = !((writeData != null)
                && (sendSpace < windowSize)
                && (sentCount.value <  writeLength));

        // With room to send, the take does not wait (timeout 0) and writing continues; only a full
        // window waits up to receiveTimeoutMs. exchangeFrame treats a null result as no incoming
        // frame.
        return Async.invokeDirect(() -> receiveWithTimeout(
                handoff,
                sendIsFull,
                cancellationToken))
                .thenCompose(receivePacket -> exchangeFrame(
                        needToResend,
                        cancellationToken,
                        receivedSeq,
                        receivedCount,
                        sentCount,
                        burstSize,
                        workDone,
                        receivedDataDiffering,
                        sendIsFull,
                        writeLength,
                        highestSent,
                        writeData,
                        isLastWritePacket,
                        receivePacket))
                .then(loopControl -> isWindowDrained(workDone, receivedCount, writeLength, loopControl))
                .recover(error -> handleSendFailure(workDone, isLastWritePacket, error));
    }

    /**
     * A reply must parse with zero flags (shake false). A missing or unusable reply yields
     * Continue and leaves windowSize unchanged; an accepted one sets peerHello and windowSize and
     * yields Break.
     */
    private LoopControl handleHelloReply(CancellationToken cancellationToken, Holder<byte[]> packet) throws IOException {
        if (packet != null && packet.value != null) {
            cancellationToken.throwIfCancelled();
            HelloResponse hello = parseHelloResponse(packet.value, false);
            if (hello == null) {
                return LoopControl.Continue;
            }
            peerHello = hello;
            windowSize = peerHello.getWindowSize();
            return LoopControl.Break;
        }

        return LoopControl.Continue;
    }

    private Promise<Holder<byte[]>> receiveAfterDelay(CancellationToken cancellationToken, Void later) {
        return packetChannel.take(receiveTimeoutMs, cancellationToken);
    }

    /**
     * The request carries non-zero flags, which marks it as a request; the peer's reply must carry
     * zero flags.
     */
    private Promise<Void> sendHelloRequest(CancellationToken cancellationToken) {
        // An offered MTU of 0xFFFF leaves the limit to the peer's value and
        // bleDevice.getMaxPayloadSize().
        byte[] helloData = buildHelloRequest(new HelloResponse(2, 0xFFFF, localWindowSize), true);
        return bleDevice.write(helloData, cancellationToken);
    }

    private Promise<LoopControl> connectAndHandshake(CancellationToken cancellationToken) {
        // Sends the hello request, waits up to receiveTimeoutMs for one frame and evaluates it as
        // the reply, once per call.
        return Async.invokeDirect(() -> sendHelloRequest(cancellationToken))
                .thenCompose(write -> receiveAfterDelay(cancellationToken, write))
                .then(hello -> handleHelloReply(cancellationToken, hello));
    }

    private Promise<Void> performHandshake(CancellationToken cancellationToken) {
        return Async.fromCallableDefault(() -> connectAndHandshake(cancellationToken));
    }

    private Promise<Void> exchangeFrame(
            final Holder<Boolean> needToResend,
            CancellationToken cancellationToken,
            final Holder<Integer> receivedSeq,
            final Holder<Integer> receivedCount,
            final Holder<Integer> sentCount,
            final Holder<Integer> burstSize,
            final Holder<Boolean> workDone,
            final Holder<Boolean> receivedDataDiffering,
            final boolean sendIsFull,
            final int writeLength,
            final Holder<Integer> highestSent,
            final byte[] writeData,
            final Holder<Boolean> isLastWritePacket,
            Holder<byte[]> receivePacket) throws IOException {
        // A non-null packet is an incoming frame; its last two bytes carry the control
        // information, so anything shorter is an error.
        if (receivePacket != null) {
            byte[] curData = receivePacket.value;
            if (curData.length < 2) {
                throw new IOException();
            }
            // curSeq is the sender's frame ID, with the top bit asking for an acknowledgement;
            // curAck is the last frame ID the peer received, with the top bit asking for
            // retransmission.
            int curSeq = curData[curData.length - 2] & 0xFF;
            int curAck = curData[curData.length - 1] & 0xFF;
            int remoteSeq = curAck & 0x7F;
            // An acknowledgement byte of 0xFF marks a hello frame; with a sequence byte of 0 the
            // frame is not parsed as a hello.
            if (curAck == 0xFF) {
                boolean retransmit = curSeq == 0;
                if (!retransmit) {
                    // Only a hello with non-zero flags, a request from the peer, is accepted here;
                    // answering it skips the rest of this frame's processing.
                    HelloResponse curHello = parseHelloResponse(curData, true);
                    if (curHello != null) {
                        peerHello = curHello;
                        windowSize = peerHello.getWindowSize();
                        // Reply with our hello response, so the peer knows how much we chunk.
                        byte[] lastHello = buildHelloRequest(new HelloResponse(2, 0xFFFF, localWindowSize), false);
                        needToResend.value = false;
                        return bleDevice.write(lastHello, cancellationToken);
                    }
                }
            } else if (remoteSeq != 0x7F) {
                // An acknowledgement counts only if it names an outstanding ID, from the base up
                // to but excluding the next ID to send.
                if (isFrameIdInWindow(receivedSeq.value, nextFrameId(sendSeq), remoteSeq)) {
                    // The peer confirmed some or all sent frame IDs. Update the confirmed
                    // count accordingly.
                    int n = frameIdDistance(remoteSeq, receivedSeq.value) + 1;
                    // Example: base 5 and acknowledged ID 7 confirm n = 3 frames, move the base to
                    // 8 and add 3 * maxPayloadSize bytes.
                    receivedSeq.value = nextFrameId(remoteSeq);
                    receivedCount.value += n * maxPayloadSize();
                    if ((curAck & 0x80) != 0) {
                        // The peer requests a retransmission.
                        sendSeq = remoteSeq;
                        // With sendSeq set to the acknowledged ID, the next frame reuses the new
                        // base ID, and sentCount goes back to the confirmed bytes so the lost data
                        // is sent again.
                        sentCount.value = receivedCount.value;
                        burstSize.value = 0;
                        Log2.info(TAG, "Peer detected package loss; retransmitting.");
                    }
                } else if (isFrameIdInWindow(frameIdDistance(receivedSeq.value, 0x3F), receivedSeq.value, remoteSeq)) {
                    // Frame ID was already confirmed earlier. Ok to ignore.
                } else {
                    // The check above covers the 63 IDs before the base, e.g. base 5 gives 69 to
                    // 126 and 0 to 4; any other ID is only logged.
                    Log2.debug(TAG, "Peer confirmed unexpected frame ID; ignoring.");
                }
            }

            // In-order data must carry the ID right after receiveSeq, wrapping from 126 to 0.
            int expectedSeq = nextFrameId(receiveSeq);
            int curFrameId = curSeq & 0x7F;
            if (curFrameId == 0x7F) { // Frame without payload.
                // A frame without payload is a pure acknowledgement and must hold only the two
                // control bytes.
                if (curData.length != 2) {
                    throw new IOException();
                }
            } else {
                // The peer's top bit makes this side answer even when it has nothing to send;
                // without it, a read writes no frame at all.
                needToResend.value = (curSeq & 0x80) != 0;
                if (curFrameId == expectedSeq) {
                    int n = curData.length - 2;
                    // Stores the payload without the two control bytes; a data ID with no payload
                    // queues an empty array.
                    inbox.add(Arrays.copyOfRange(curData, 0, n));
                    receiveSeq = curFrameId;
                    workDone.value = true;
                    receivedDataDiffering.value = false;
                } else {
                    // Unexpected frame ID: request a retransmission if it lies ahead within
                    // the window.
                    receivedDataDiffering.value = isWithinWindow(receiveSeq, curFrameId, 63);
                    if (receivedDataDiffering.value) {
                        needToResend.value = true;
                        Log2.info(TAG, "Packages lost, retransmitting.");
                    } else {
                        Log2.info(TAG, "Received unexpected frame ID; ignoring.");
                    }
                }
            }
        } else if (sendIsFull) {
            // Timeout with a full window: if bytes are unconfirmed, sendSeq becomes the base minus
            // one (126 when the base is 0), so the next frame reuses the base ID, and sending
            // restarts from the confirmed bytes.
            if (sentCount.value > receivedCount.value) {
                // Unconfirmed frames remain: resend them with a smaller window.
                sendSeq = frameIdDistance(receivedSeq.value, 1);
                sentCount.value = receivedCount.value;
                burstSize.value = 0;
                int newWindow = windowSize * 3 / 4;
                // Example: 16 shrinks to 12, then 9, then 6, and stays at 6 because 4 is below the
                // floor; a window of 5 or less stays unchanged.
                windowSize = Math.max(newWindow, Math.min(windowSize, 6)); // Minimum window size.
                Log2.info(TAG, "Receive timeout while expecting data. Requesting retransmission. New window size: " + windowSize + " frames");
            } else {
                Log2.info(TAG, "Receive timeout while expecting data.");
            }
        }

        // Construct and send the response: an acknowledgement of the last received frame,
        // optionally with a retransmission request, and the next part of the data.
        if (!needToResend.value && sentCount.value >= writeLength) {
            // Nothing left to send and no retransmission requested.
            return Async.completed();
        }

        // Adopt the peer's MTU when the highest sent count matches the confirmed count.
        if (highestSent.value.intValue() == receivedCount.value.intValue() && peerHello != null && peerHello.getMessageType() >= 2) {
            // Equal counts mean no sent byte awaits confirmation, so the frame size changes only
            // while nothing is in flight. Only a hello with message type 2 or higher qualifies;
            // the two-byte default hello has type 1.
            mtu = Math.min(bleDevice.getMaxPayloadSize(), peerHello.getMtu());
        }
        // Example: the default mtu of 20 gives 18-byte parts, so 30 remaining bytes go out as 18
        // and then 12.
        int payloadSize = Math.min(maxPayloadSize(), sentCount.value >= writeLength ? 0: writeLength - sentCount.value);
        int windowSpace = frameIdDistance(nextFrameId(sendSeq), receivedSeq.value);

        // With the window full the frame still goes out, as a payload-free acknowledgement.
        if (windowSpace >= windowSize) {
            Log2.debug(TAG, "Window size limit reached; pausing.");
            payloadSize = 0;
        }

        byte[] writeBuffer = new byte[payloadSize + 2];

        // sendAck carries receiveSeq; the local sendSeq below shadows the field and stays 0x7F for
        // an empty frame.
        int sendAck = receiveSeq;
        if (receivedDataDiffering.value) {
            sendAck |= 0x80;
        }
        // 0x7F marks a frame without payload.
        int sendSeq = 0x7F;

        if (payloadSize != 0) {
            // |burstSize| number of frames were sent in a row here. After |windowSize| / 2
            // frames, or with the last part of the message, the frame requests an
            // acknowledgement from the receiver.
            int nextSeq = nextFrameId(this.sendSeq);
            // Example with windowSize 16: frames go out without a request until burstSize reaches
            // 8; the next one requests an acknowledgement and resets the count to 1. The final
            // part always requests one.
            boolean keepAlive = burstSize.value < (windowSize / 2) && sentCount.value + payloadSize < writeLength;
            if (keepAlive) {
                ++burstSize.value;
                sendSeq = nextSeq;
            } else {
                // Top bit requests an acknowledgement.
                sendSeq = nextSeq | 0x80;
                burstSize.value = 1;
            }

            // Payload data.
            System.arraycopy(writeData, sentCount.value, writeBuffer, 0, payloadSize);
            // The field advances only when payload goes out. Once isLastWritePacket is true it
            // stays true, even if a retransmission later moves sentCount back.
            this.sendSeq = nextSeq;
            sentCount.value += payloadSize;
            highestSent.value = Math.max(sentCount.value, highestSent.value);

            // Remember whether the final part of the message has been sent.
            isLastWritePacket.value = isLastWritePacket.value || sentCount.value >= writeLength;
        }

        // Last byte: ID of the last received frame, top bit requests a retransmission.
        writeBuffer[writeBuffer.length - 1] = (byte) (sendAck & 0xFF);

        // Second-last byte: ID of this frame, top bit requests an acknowledgement.
        writeBuffer[writeBuffer.length - 2] = (byte) sendSeq;

        // Each frame write gets its own sendTimeoutMs limit, derived from the caller's token.
        return bleDevice.write(writeBuffer, CancellationTokens.withDelay(cancellationToken, (int) sendTimeoutMs));
    }

    /**
     * An AsyncException is unwrapped so the check applies to the underlying failure. A lost link
     * or a cancellation ends the loop normally only when workDone and isLastWritePacket hold; any
     * other error fails the operation.
     */
    private static LoopControl handleSendFailure(Holder<Boolean> workDone, Holder<Boolean> isLastWritePacket, Exception exc) throws Exception {
        Exception cause = exc;
        if (exc instanceof AsyncException) {
            cause = ((AsyncException) exc).rootCause();
        }

        if (!(cause instanceof NotConnectedException) && !(cause instanceof CancellationException)) {
            throw exc;
        }

        // A lost connection or cancellation is ignored once the work is done and the last
        // packet of the message was sent.
        if (workDone.value && isLastWritePacket.value) {
            return LoopControl.Break;
        }

        throw exc;
    }

    /**
     * With the default mtu of 20 this is 18.
     */
    private int maxPayloadSize() {
        // Two bytes go for the window control information.
        return mtu - 2;
    }

    /**
     * Needs both the incoming side done and acknowledged bytes at or past writeLength; a read has
     * writeLength 0, so it ends with its first in-order message.
     */
    private static LoopControl isWindowDrained(Holder<Boolean> workDone, Holder<Integer> receivedCount, int writeLength, Void allWritten) {
        if (workDone.value && receivedCount.value >= writeLength) {
            return LoopControl.Break;
        }
        return LoopControl.Continue;
    }

    /**
     * Closes both subscriptions and drops frames not yet taken; inbox is kept until the next
     * connect.
     */
    private void releaseResources() {
        if (connectionSubscription != null) {
            connectionSubscription.close();
            connectionSubscription = null;
        }
        if (dataSubscription != null) {
            dataSubscription.close();
            dataSubscription = null;
        }
        packetChannel.clear();
    }

    /**
     * Runs on the connection-state subscription; it fails a running operation through its handoff
     * flag before dropping the subscriptions.
     */
    private void onConnectionLost(Void v) {
        if (pendingOperation != null) {
            pendingOperation.value = true;
        }
        connectionState = ConnectionState.NotConnected;
        releaseResources();
    }

    /**
     * Once handoff is set, any failure of the pending take is reported as NotConnectedException.
     */
    private static Holder handleReceiveError(Holder<Boolean> handoff, Exception exc) throws Exception {
        if (handoff.value) {
            throw new NotConnectedException();
        }
        throw exc;
    }
    private void markPendingDone(Holder<Boolean> handoff) {
        // After this, a further round of the same loop fails at once in receiveWithTimeout.
        handoff.value = true;
        pendingOperation = null;
    }

    private byte[] takeQueuedPacket(boolean receiveData, Void later) {
        // workDone, which both paths that end a read's loop require, is only set after a payload
        // was queued, so remove finds a message here.
        return receiveData ? inbox.remove() : null;
    }

    private Promise<Holder<byte[]>> receiveWithTimeout(Holder<Boolean> handoff, boolean sendIsFull, CancellationToken cancellationToken) {
        if (handoff.value) {
            return Async.failed(new NotConnectedException());
        }

        return packetChannel
                .take(sendIsFull ? receiveTimeoutMs : 0, cancellationToken)
                .recover(t -> handleReceiveError(handoff, t));
    }

    private void onPacketReceived(byte[] packet) {
        // Frames are also accepted during Connecting, which lets the handshake receive the peer's
        // reply.
        if (connectionState == ConnectionState.NotConnected) {
            return;
        }
        packetChannel.put(packet);
    }

    private Promise<Void> connectDevice(CancellationToken cancellationToken) {
        return bleDevice.connect(cancellationToken);
    }

    private Promise<Void> onConnected(CancellationToken cancellationToken, Void connected) {
        // Connected is set before the handshake, so if the handshake fails, close still sends the
        // disconnect frame.
        connectionState = ConnectionState.Connected;
        return performHandshake(cancellationToken);
    }

    private Promise<Void> recoverAfterFailure(Exception exc) {
        // close runs first; the original failure is rethrown once close has completed.
        return close().then(closed -> ReliableBleTransport.<Void>rethrowFailure(exc, closed));
    }

    private static Void rethrowFailure(Exception exc, Void closed) throws Exception {
        throw exc;
    }

    private static int nextFrameId(int seq) {
        // IDs run from 0 to 126, so 0x7F is never a frame ID and can mark frames without payload;
        // 126 is followed by 0.
        return (seq + 1) % 127;
    }

    static boolean isFrameIdInWindow(int windowBase, int windowLimit, int value) {
        // Half-open range [base, limit) on the wrapping IDs: base 120, limit 3 and value 1 become
        // 120, 130 and 128, so the value lies inside.
        if (windowLimit < windowBase) windowLimit += 127;
        if (value < windowBase) value += 127;
        return windowBase <= value && value < windowLimit;
    }

    private static int frameIdDistance(int from, int to) {
        // Steps forward from to to from, modulo 127: from 2 and to 120 give 129 - 120 = 9.
        if (from < to) {
            from += 127;
        }
        return from - to;
    }

    private static boolean isWithinWindow(int base, int bracketA, int windowSize) {
        // True when bracketA lies 0 to windowSize IDs after base, both ends included.
        if (bracketA < base) {
            bracketA += 127;
        }
        return bracketA <= base + windowSize;
    }

    private enum ConnectionState {
        NotConnected,
        Connecting,
        Connected
    }

    private byte[] buildHelloRequest(HelloResponse request, boolean sendNextSeq) {
        // Layout: type byte 1, message type, MTU low and high byte, window size, flags, and 0xFF
        // last, where a data frame has its acknowledgement byte.
        byte[] pingData = new byte[7];

        final byte messageTypeHello = 1;
        final byte helloIndicator = (byte) 0xFF;

        pingData[0] = messageTypeHello;
        pingData[1] = (byte) request.getMessageType();
        pingData[2] = (byte) (request.getMtu() & 0xFF);
        pingData[3] = (byte) ((request.getMtu() >> 8) & 0xFF);
        pingData[4] = (byte) request.getWindowSize();
        // Flags: the frame ID after the next one with the top bit set, or zero.
        pingData[5] = (byte) (sendNextSeq ? nextFrameId(nextFrameId(sendSeq)) | 0x80: 0);
        // The top bit keeps request flags non-zero even when the ID wraps: sendSeq 125 gives 0 |
        // 0x80 = 0x80, so parseHelloResponse can tell requests from replies.
        pingData[6] = helloIndicator;
        return pingData;
    }

    /**
     * Hello parameters: message type, MTU as frame size in bytes, and window size in frames.
     */
    private static class HelloResponse {

        private final int messageType;
        private final int mtu;
        private final int windowSize;

        public HelloResponse(int messageType, int mtu, int windowSize) {
            this.messageType = messageType;
            this.mtu = mtu;
            this.windowSize = windowSize;
        }

        public int getMessageType() {
            return messageType;
        }

        public int getMtu() {
            return mtu;
        }

        public int getWindowSize() {
            return windowSize;
        }
    }

    /**
     * With shake true the frame must carry non-zero flags (a request); with shake false it must
     * carry zero flags (a reply). Frames of the wrong kind or shape give null, while a message
     * type of 1 or less or an MTU under 20 throws IOException.
     */
    private static HelloResponse parseHelloResponse(byte[] curData, boolean shake) throws IOException {
        if(curData == null){
           return null;
        }

        // A two-byte reply selects the default parameters.
        if (curData.length == 2) {
            // A frame of only the two control bytes gives message type 1, MTU 20 and window 16.
            return new HelloResponse(1, 20, 16);
        }

        if (curData.length < 6) {
            Log2.info(TAG, "Unexpected hello response length.");
            return null;
        }

        if (curData[curData.length - 1] != (byte) 0xFF) {
            Log2.info(TAG, "Unexpected hello response indicator.");
            return null;
        }
        // Parsed as (flags == 0) == shake.
        if (curData[curData.length - 2] == 0 == shake) {
            Log2.info(TAG, "Unexpected hello response flags.");
            return null;
        }

        if (curData[0] != 1) {
            Log2.info(TAG, "Unexpected hello response message type.");
            return null;
        }

        int messageType = curData[1];
        if (messageType <= 1) {
            // Didn't see an expected hello response.
            throw new IOException();
        }

        // The MTU is little-endian: bytes 0xF4 0x01 give 244 + 256 = 500.
        int
                mtu = (int) (curData[2] & 0xFF) + (((int) curData[3] & 0xFF) << 8);
        if (mtu < 20) {
            throw new IOException();
        }

        int windowSize = 16;

        // The window byte is read only from frames longer than six bytes; a six-byte hello keeps
        // 16.
        if (4 < curData.length - 2) {
                windowSize = curData[4] & 0xFF;
        }

        if (windowSize < 1) {
            // Clamped to 1 through 63, the same range the constructor allows for the local window.
            windowSize = 1;
        } else if (windowSize > 0x3F) {
            windowSize = 0x3F;
        }

        return new HelloResponse(messageType, mtu, windowSize);
    }
}
