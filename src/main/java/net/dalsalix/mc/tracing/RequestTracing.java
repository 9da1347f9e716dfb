/*
 * Wraps WebSocket sessions, connection factories and their callbacks so that each call is logged
 * at debug level when it starts and again when it completes or fails, without changing results.
 * callAsync does this for calls that return a promise and callSync for direct calls, and both
 * rethrow failures after logging. Each wrapped object gets a number from a static counter, and
 * every log line reads prefix, number and message, so the lines of one connection can be matched.
 */
package net.dalsalix.mc.tracing;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.http.RestRequest;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Supplier;

public class RequestTracing {

    /**
     * Each wrap takes the current value and then advances it, so the first session or factory logs
     * as 0.
     */
    private static int webSocketCount = 0;
    private static int requestCount = 0;

    private static final String TAG = "n";

    private static void log(String prefix, int id, String msg) {
        // Example: prefix WebSocket, id 3 and message "send start" give "WebSocket 3: send start".
        Log2.debug(TAG, prefix + " " + id + ": " + msg);
    }

    private static <TOut> Promise<TOut> callAsync(Supplier<Promise<TOut>, RuntimeException> body, String prefix, int requestId, String operationName, String dataOut, Function<TOut, String, RuntimeException> dataIn) {
        // When dataOut is given, it is appended to the start line. When dataIn is given, it turns
        // the result into text for the completion line.
        log(prefix, requestId, operationName + " start" + (dataOut != null ? " Out: " + dataOut : ""));

        // recover logs the failure and rethrows it, so the failure still reaches the caller's
        // promise.
        return Async.invokeDirect(() -> body.invoke())
                .recover(ex -> {
                    log(prefix, requestId, operationName + " failed. " + ex);
                    throw ex;
                })
                .then(result -> {
                    TOut convertedResult;
                    convertedResult = result;
                    log(prefix, requestId, operationName + " completed" + (dataIn != null ? "In: " + dataIn.invoke(convertedResult) : ""));
                    return result;
                });
    }

    private static <TOut> TOut callSync(Supplier<TOut, RuntimeException> body, String prefix, int requestId, String operationName, String dataOut, Function<TOut, String, RuntimeException> dataIn) {
        log(prefix, requestId, operationName + " start" + (dataOut != null ? " Out: " + dataOut : ""));
        TOut result;
        try {
            result = body.invoke();
        } catch (Exception ex) {
            log(prefix, requestId, operationName + " failed. " + ex);
            throw ex;
        }

        TOut convertedResult;
        convertedResult = result;
        log(prefix, requestId, operationName + " completed" + (dataIn != null ? "In: " + dataIn.invoke(convertedResult) : ""));
        return result;
    }

    public static WebSocketSession wrapConnection(WebSocketSession connection) {
        // A null session passes through unwrapped, so callers need no extra check.
        if (connection == null) {
            return null;
        }
        // One id per session, shared by all of its operations.
        int id = webSocketCount++;
        return new WebSocketSession() {

            @Override
            public Promise<CloseInfo> awaitDisconnect() {
                return callAsync(() -> connection.awaitDisconnect(), prefix, id, "closeAsync", null, t -> "code " + t.getCode() + ", reason " + t.getReason());
            }

            @Override
            public Promise<Void> sendText(String msg, CancellationToken token) {
                return callAsync(() -> connection.sendText(msg, token), prefix, id, "transmitAsync", msg, null);
            }

            @Override
            public Promise<String> receive(CancellationToken token) {
                return callAsync(() -> connection.receive(token), prefix, id, "receiveAsync", null, t -> t);
            }

            @Override
            public Promise<CloseInfo> close() {
                return callAsync(() -> connection.close(), prefix, id, "disconnectAsync", null, t -> "code " + t.getCode() + ", reason " + t.getReason());
            }

            @Override
            public Promise<Void> connect(CancellationToken token) {
                return callAsync(() -> connection.connect(token), prefix, id, "connectAsync", null, null);
            }

            // An instance field set at construction, before any method can use it.
            String prefix = "AsyncWebSocketConnection";
        };
    }

    public static ConnectionFactory wrapConnectionFactory(ConnectionFactory factory) {
        // The id is taken once per wrapped factory, so every channel it creates logs under the
        // same number.
        int id = requestCount++;

        return new ConnectionFactory() {
            @Override
            public ChannelListener create(RestRequest request, ChannelListener.Events listener, Integer messageSequenceNumber) {
                // The caller's listener is wrapped before it reaches the real factory, so
                // callbacks the factory fires are logged. The returned channel is wrapped too, and
                // both use the same id.
                ChannelListener.Events tracingListener = wrapListener(listener, id);
                ChannelListener outChannelListener = factory.create(request, tracingListener, messageSequenceNumber);
                return wrapChannelListener(outChannelListener, id);
            }
        };
    }

    private static ChannelListener.Events wrapListener(ChannelListener.Events listener, int id) {
        return new ChannelListener.Events() {
            @Override
            public void onClose() {
                // Each callback is adapted to callSync by returning null, and the log text carries
                // the arguments: onStatus, for example, logs msg followed by the code in
                // parentheses.
                callSync(() -> {
                    listener.onClose();
                    return null;
                }, prefix, id, "onConnect", null, null);
            }

            @Override
            public void onMessage(String body) {
                callSync(() -> {
                    listener.onMessage(body);
                    return null;
                }, prefix, id, "onMessage", body, null);
            }

            @Override
            public void onStatus(int statusCode, String msg) {
                callSync(() -> {
                    listener.onStatus(statusCode, msg);
                    return null;
                }, prefix, id, "onDisconnect", msg + " (" + statusCode + ")", null);
            }

            private final String prefix = "WebSocket.Listener";

            @Override
            public void onFailure(ValidityError ex) {
                callSync(() -> {
                    listener.onFailure(ex);
                    return null;
                }, prefix, id, "onError", "" + ex, null);
            }
        };
    }

    private static ChannelListener wrapChannelListener(ChannelListener listener, int id) {
        return new ChannelListener() {
            @Override
            public void onStart() {
                // The outgoing channel follows the same pattern, and onData logs the line it
                // forwards.
                callSync(() -> {
                    listener.onStart();
                    return null;
                }, prefix, id, "connect", null, null);
            }

            @Override
            public void onData(String line) {
                callSync(() -> {
                    listener.onData(line);
                    return null;
                }, prefix, id, "send", line, null);
            }

            @Override
            public void onEnd() {
                callSync(() -> {
                    listener.onEnd();
                    return null;
                }, prefix, id, "disconnect", null, null);
            }

            private final String prefix = "WebSocket";

        };
    }

}
