/*
 * Turns callback-driven socket events into a sequential, promise-based session. open wraps each
 * ChannelListener.Events callback as a QueuedEvent and, through the default scheduler, puts it on
 * one ValueQueue; connect, receive, close and awaitDisconnect then pull from that queue with
 * requestEvent, which loops until an event of an accepted type arrives. The state field,
 * pendingConnect and closeReason track progress, so sendText and receive work only between a
 * successful connect and close. Once a Disconnect event has been seen, sends and receives fail
 * until the next connect.
 */
package net.dalsalix.mc.tracing;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.CancellationTokens;
import net.dalsalix.mc.async.LoopControl;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Scheduler;
import net.dalsalix.mc.async.Schedulers;
import net.dalsalix.mc.async.ValueQueue;
import net.dalsalix.mc.http.RestRequest;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.util.Holder;

/**
 * Utility class for sending and receiving text messages over a web socket.
 */
public class WebSocketConnection implements WebSocketSession {
    private enum EventType {
        Connect,
        Message,
        Disconnect,
        Error
    }

    private static class QueuedEvent {
        private final EventType type;
        private final Object payload;

        public QueuedEvent(EventType type, Object payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    private final ChannelListener socket;
    private final ValueQueue<QueuedEvent> eventQueue;

    /**
     * Set from the first Disconnect event any reader takes and cleared by each new connect; while
     * it is non-null, sendText and receive fail and close returns it without waiting.
     */
    private CloseInfo closeReason;

    /**
     * Non-null while a connect is in flight; awaitDisconnect waits on it before looking for the
     * close.
     */
    private Promise<Void> pendingConnect;

    private enum ConnectionState {
        Disconnected,
        ConnectionPending,
        Connected,
        DisconnectionPending
    }

    private ConnectionState state;

    public static WebSocketConnection open(ConnectionFactory webSocketFactory, RestRequest request, final Integer timeout) {
        final Scheduler scheduler = Schedulers.defaultScheduler();

        final ValueQueue<QueuedEvent> queue = new ValueQueue<>();

        // onClose is the connected signal here and is queued as a Connect event; each other
        // callback maps to the event type of the same meaning.
        ChannelListener socket = webSocketFactory.create(request, new ChannelListener.Events() {
            private void dispatch(final EventType type, final Object message) {
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        queue.put(new QueuedEvent(type, message));
                    }
                });
            }

            @Override
            public void onClose() {
                dispatch(EventType.Connect, null);
            }

            @Override
            public void onStatus(int code, String message) {
                dispatch(EventType.Disconnect, new CloseInfo(code, message));
            }

            @Override
            public void onMessage(String message) {
                dispatch(EventType.Message, message);
            }

            @Override
            public void onFailure(ValidityError error) {
                dispatch(EventType.Error, error);
            }
        }, timeout);

        return new WebSocketConnection(socket, queue);
    }

    private WebSocketConnection(ChannelListener socket, ValueQueue<QueuedEvent> eventQueue) {
        this.socket = socket;
        this.eventQueue = eventQueue;
        this.state = ConnectionState.Disconnected;
    }

    /**
     * Only one connect may be pending. openSocket requires Disconnected and moves to
     * ConnectionPending, and the next queued event must then be Connect. Any failure, unless the
     * session is already Connected or closing, ends the socket (ignoring errors while doing so),
     * resets to Disconnected and rethrows the original error. Success moves to Connected.
     */
    @Override
    public Promise<Void> connect(CancellationToken cancellationToken) {
        if (pendingConnect != null) {
            return Async.failed(new IllegalStateException("connection already pending"));
        }

        final Promise<Void> result = Async.tryCall(() -> openSocket())
                .thenCompose(ignored -> connectOnce(cancellationToken, ignored))
                .recoverCompose(e -> connectWithRecovery(e))
                .then(v -> markConnected(v));

        // Stored before finallyDo is attached, so clearPending compares against this exact promise
        // and leaves a later connect's promise in place.
        pendingConnect = result;

        return result
                .finallyDo(() -> {
                    clearPending(result);
                });
    }

    private Void markConnected(Void result) {
        state = ConnectionState.Connected;
        return null;
    }

    private void clearPending(Promise<Void> result) {
        if (pendingConnect == result) {
            pendingConnect = null;
        }
    }

    private Promise<Void> connectWithRecovery(Exception exception) {
        // Failures after the session reached Connected or began closing pass through without
        // touching the socket or the state.
        if (state == ConnectionState.Connected || state == ConnectionState.DisconnectionPending) {
            return Async.failed(exception);
        }
        // The socket is ended first and any error from that is dropped, so the caller gets the
        // original connect failure.
        return Async.fromCallable(() -> closeSocketAfterFailure())
                .recover(e -> ignoreError(e))
                .then(ignored2 -> handleConnectError(exception, ignored2));
    }

    @Override
    public Promise<Void> sendText(final String text, CancellationToken cancellationToken) {
        return Async.invokeDirect(() -> awaitNotConnected())
                .thenCompose(ignored -> sendTextAfterGate(text, ignored));
    }

    @Override
    public Promise<CloseInfo> awaitDisconnect() {
        // Waits for a pending connect first, so its Connect event is consumed by connect rather
        // than skipped and dropped here.
        return Async.invokeDirect(() -> getPendingConnect())
                .thenCompose(ignored -> handleDisconnect(ignored));
    }

    @Override
    public Promise<String> receive(CancellationToken cancellationToken) {
        // Requires Connected with no close seen; an Error event fails the promise with
        // ValidityException and a Connect event with IOException.
        return Async.invokeDirect(() -> awaitConnected())
                .thenCompose(ignored -> sendAndAwaitReply(cancellationToken, ignored))
                .then(qe -> toMessageText(qe));
    }

    private static QueuedEvent extractEvent(Holder<QueuedEvent> value, Void ignored) {
        return value.value;
    }

    public Promise<CloseInfo> close() {
        switch (state) {
            case ConnectionPending:
                // A close while connecting is refused; closing twice, or when never connected,
                // completes with null instead of a CloseInfo.
                return Async.failed(new IllegalStateException());
            case DisconnectionPending:
            case Disconnected:
                return Async.completedWith(null);
            case Connected:
                break;
        }

        state = ConnectionState.DisconnectionPending;

        return Async.fromCallable(() -> closeSocket())
                .thenCompose(closed -> handleDisconnect(closed))
                .finallyDo(() -> {
                    // Runs whether or not a close arrives within the 5 s wait, so even a timed-out
                    // close returns the session to Disconnected.
                    markDisconnected();
                });
    }

    private Object closeSocket() {
        socket.onEnd();
        return null;
    }

    private Object openSocket() {
        if (state != ConnectionState.Disconnected) {
            // Fails the promise built by tryCall, so this case goes through connectWithRecovery
            // like any other connect failure.
            throw rethrowUnchecked(new IOException("already connected"));
        }
        // Cleared so a close from an earlier connection doesn't make the new one look
        // disconnected.
        closeReason = null;
        socket.onStart();
        // Moved to ConnectionPending only after onStart returns, so a throwing onStart leaves the
        // state Disconnected.
        state = ConnectionState.ConnectionPending;
        return null;
    }

    private static Object ignoreError(Exception ignored) {
        return null;
    }

    private Object closeSocketAfterFailure() {
        socket.onEnd();
        return null;
    }

    private Promise<Void> connectOnce(CancellationToken token, Object ignored) {
        return requestEvent(true, token, EventType.Connect).toVoid();
    }

    /**
     * Reuses a stored closeReason; otherwise any other events that arrive first are taken off the
     * queue and dropped, and the token from cancelAfter bounds the wait for a Disconnect at 5 s.
     */
    private Promise<CloseInfo> handleDisconnect(Object object) {
        if (closeReason != null) {
            return Async.completedWith(closeReason);
        } else {
            // wait for disconnect event if not already received.
            return requestEvent(false, CancellationTokens.cancelAfter(5 * 1000), EventType.Disconnect).then(ev -> extractCloseInfo(ev));
        }
    }

    private Promise<Void> sendTextAfterGate(String text, Void ignored0) {
        return Async.fromCallable(() -> sendMessage(text));
    }

    private Promise<QueuedEvent> sendAndAwaitReply(CancellationToken token, Void ignored) {
        return requestEvent(true, token, EventType.Message, EventType.Disconnect);
    }

    private CloseInfo extractCloseInfo(QueuedEvent event) {
        closeReason = (CloseInfo) event.payload;
        return closeReason;
    }

    private static String toMessageText(QueuedEvent ev1) {
        switch(ev1.type) {
            case Message:
                return (String)ev1.payload;
            case Disconnect:
                // A Disconnect yields null as the end-of-stream value; awaitEvent has already
                // stored its CloseInfo.
                return null;
            default:
                throw new IllegalStateException();
        }
    }

    private Void sendMessage(String message) {
        socket.onData(message);
        return null;
    }

    private Promise<Void> getPendingConnect() {
        Promise<Void> pendingConnect = this.pendingConnect;
        return pendingConnect == null ? Async.completed() : pendingConnect;
    }

    private Promise<Void> awaitConnected() {
        return awaitHandshake();
    }

    private Promise<Void> awaitNotConnected() {
        return awaitHandshake();
    }

    private Void handleConnectError(Exception exception, Object ignored2) {
        state = ConnectionState.Disconnected;
        throw rethrowUnchecked(exception);
    }

    private void markDisconnected() {
        state = ConnectionState.Disconnected;
    }

    private Promise<Void> awaitHandshake() {
        return Async.tryCall(() -> checkConnected());
    }

    private Void checkConnected() {
        if (state != ConnectionState.Connected) {
            throw rethrowUnchecked(new IOException("not connected"));
        }
        if (closeReason != null) {
            throw rethrowUnchecked(new IOException("disconnected"));
        }
        return null;
    }

    private LoopControl awaitEvent(EventType[] types, boolean failOnUnexpected, Holder<QueuedEvent> resultHolder, Holder<QueuedEvent> current) {
        // Expects the queue to deliver a holder; a null here is treated as a broken invariant.
        if (current == null) {
            throw new IllegalStateException();
        }

        switch (current.value.type) {
            // Every Disconnect is recorded, even one skipped as unwanted, so later sendText,
            // receive and close see it.
            case Disconnect:
                CloseInfo ci = (CloseInfo)current.value.payload;
                this.closeReason = ci;
                break;
        }

        if (!containsValue(types, current.value.type)) {
            // When the event is required, a wrong type fails the whole request: Disconnect as
            // IOException, Error as ValidityException carrying its ValidityError, anything else as
            // an IOException naming the accepted types.
            if (failOnUnexpected) {
                switch(current.value.type) {
                    case Disconnect:
                        throw rethrowUnchecked(new IOException("disconnected"));
                    case Error:
                        ValidityError error = (ValidityError) current.value.payload;
                        throw rethrowUnchecked(new ValidityException(error, "web socket error '" + error + "'"));
                    default:
                        throw rethrowUnchecked(new IOException("unexpected web socket event '" + current.value.type + "' while expecting " + Arrays.toString(types)));
                }
            }
            // Otherwise the event is discarded and the loop takes the next one.
            return LoopControl.Continue;
        }

        resultHolder.value = current.value;
        return LoopControl.Break;
    }

    private static <T> boolean containsValue(T[] items, T search) {
        for (T item : items) {
            if (Objects.equals(item, search)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The holder carries the matched event out of loopUntil, whose own result is only loop
     * control; receive accepts Message and Disconnect, so a Message makes awaitEvent return Break
     * and extractEvent then returns that event.
     */
    private Promise<QueuedEvent> requestEvent(boolean required, CancellationToken token, EventType... acceptedTypes) {
        final Holder<QueuedEvent> result = new Holder<>();

        return Async.loopUntil(() -> awaitEventOf(token, acceptedTypes, required, result), token)
                .then(v1 -> extractEvent(result, v1));
    }

    private Promise<LoopControl> awaitEventOf(CancellationToken token, EventType[] acceptedTypes, boolean required, Holder<QueuedEvent> result) {
        return Async.invokeDirect(() -> enqueueSend(token))
                .then(current -> awaitEvent(acceptedTypes, required, result, current));
    }

    private Promise<Holder<QueuedEvent>> enqueueSend(CancellationToken token) {
        // Returns a promise for the next queued event, bounded by the given token.
        return eventQueue.take(null, token);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
