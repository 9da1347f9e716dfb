package net.dalsalix.mc.tracing;

import java.io.IOException;
import java.util.List;

import net.dalsalix.iso7816.TimedTransceiver;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.LoopControl;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Scheduler;
import net.dalsalix.mc.async.Schedulers;
import net.dalsalix.mc.ble2.StatusProbe;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.http.JsonSerialization;
import net.dalsalix.mc.http.RestRequest;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.model.relay.WebSocketDataRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketResponseFrame;
import net.dalsalix.mc.model.relay.WebSocketResultFrame;
import net.dalsalix.mc.nfc.NfcChannel;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.ConnectionSupport;
import net.dalsalix.mc.util.Holder;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Subject;
import net.dalsalix.mc.util.Supplier;
import net.dalsalix.mc.util.ThrowingRunnable;

/**
 * Relays an NFC exchange over a WebSocket session. Each request frame from the server is either a
 * data frame, which is written to the channel with the reply sent back as a response frame, or the
 * final result frame. The loop ends when receive yields null, and the outcome is then taken from
 * the close status.
 */
public class RelayTransceiver implements NfcExchangeFactory {
    
	private static final String logTag = "e";
	
	public RelayTransceiver(StatusProbe statusProbe, ConnectionFactory connectionFactory) {
		this.factory = connectionFactory;
	}
	
	private final ConnectionFactory factory;
	
    /**
     * Static, so toggling it affects every instance. It is read again on each createConnection, so
     * it only affects connections opened afterwards.
     */
    private static boolean wrapEnabled;
    
    private WebSocketSession createConnection(String url, Integer timeout) {
        
        RestRequest request = new RestRequest().url(url);
        
        // With wrapping on, both the factory and the returned session are wrapped.
        WebSocketSession connection = WebSocketConnection.open(wrapEnabled ? RequestTracing.wrapConnectionFactory(factory) : factory, request, timeout);
        
        return wrapEnabled ? RequestTracing.wrapConnection(connection) : connection;
    }
    
    /**
     * The server's own descriptor is used only when the result is non-null and its type is exactly
     * "TkErrorDescriptor". Otherwise one is built from validityError, with null falling back to
     * Generic.
     */
    private static TkErrorDescriptor buildErrorDescriptor(ValidityError validityError, WebSocketResultFrame resultPackage)
    {
        if (resultPackage != null && resultPackage.getResult() != null && "TkErrorDescriptor".equals(resultPackage.getResultType())) {
            return JsonSerialization.gson().getAdapter(TkErrorDescriptor.class).fromJsonTree(resultPackage.getResult());
        } else {
            return new TkErrorDescriptor((validityError == null ? ValidityError.Generic : validityError).toString(), null, null);
        }
    }
    
    private static WebSocketRequestFrame parseRequest(String json) {
        return JsonSerialization.fromJson3(json, WebSocketRequestFrame.class);
    }
    
    /**
     * A null message means the stream has ended. The caller turns the null frame into
     * LoopControl.Break. Progress is reported once for every frame that parses.
     */
    private static WebSocketRequestFrame parseReceivedMessage(Callback<Float, ? extends RuntimeException> reportProgress, String message) {
        
        if (message == null) {
            return null;
        }
        
        WebSocketRequestFrame requestFrame;
        try {
            requestFrame = parseRequest(message);
        } catch (Exception e) {
            Log2.error(logTag, "Couldn't parse received message.", e);
            // Any parse failure surfaces as TransportProtocolError and ends the exchange.
            throw buildError(ValidityError.TransportProtocolError, null);
        }
        if (reportProgress != null) {
            reportProgress.invoke(requestFrame.getProgress());
        }
        return requestFrame;
    }
    
    /**
     * Converts a tag failure into a frame for the server instead of failing locally. AsyncException
     * layers are unwrapped, and anything else is rethrown unchanged.
     */
    private static WebSocketResponseFrame toResponseFrame(Holder<ValidityError> lastError, Exception e) throws Exception {
        
        Exception deconstructed = e instanceof AsyncException ? ((AsyncException) e).rootCause() : e;
        
        // This must stay ahead of the IOException branch because TagLostException2 is an
        // IOException. TempError leaves lastError unset, so the loop keeps running and the server
        // may retry.
        if (deconstructed instanceof TagLostException2) {
            Log2.info(logTag, "Tag temporarily lost. Will allow to retry.", e);
            return new WebSocketResponseFrame(WebSocketResponseFrame.ResponseFrameState.TempError);
            
        } else if (deconstructed instanceof IOException) {
            Log2.debug(logTag, "Couldn't transceive data; aborting", e);
            // Recording the error lets checkResult fail the exchange only after the PermError
            // frame has been sent.
            lastError.value = ValidityError.NfcCommunicationError;
            return new WebSocketResponseFrame(WebSocketResponseFrame.ResponseFrameState.PermError);
            
        } else {
            throw e;
        }
    }

    private static WebSocketResponseFrame responseFrameFromBytes(byte[] byteArray) {
        return new WebSocketResponseFrame(byteArray);
    }

    private static Object storeResult(Holder<WebSocketSession.CloseInfo> channelResultHolder, WebSocketSession.CloseInfo closeInfo) {
        channelResultHolder.value = closeInfo;
        return null;
    }

    private static WebSocketResultFrame getResultFrame(Holder<WebSocketResultFrame> resultHolder, Void ignored) {
        return resultHolder.value;
    }

    private static Promise<Void> closeChannel(NfcChannel channel) {
        return channel.close();
    }

    public static void setWrapEnabled(boolean enabled) {
        wrapEnabled = enabled;
    }

    private static Object logWebSocketDisconnectError(Exception e) {
        Log2.error(logTag, "couldn't disconnect websocket connection");
        return null;
    }

    private static String serializeResponse(WebSocketResponseFrame responseFrame) {
        return toJson(responseFrame);
    }

    /**
     * Success requires close code 1000 with reason exactly "ok". With no close info the code is
     * -1, so a failed close is always reported as an error.
     */
    private static String extractResult(Holder<WebSocketSession.CloseInfo> channelResultHolder, WebSocketResultFrame resultPackage) {
        
        String reason = channelResultHolder.value != null ? channelResultHolder.value.getReason() : null;
        int code = channelResultHolder.value != null ? channelResultHolder.value.getCode() : -1;
        
        // 1000 is the WebSocket normal closure code.
        if (code == 1000 && "ok".equals(reason)) {
            
            return resultPackage == null || resultPackage.getResult() == null ? null : resultPackage.getResult().getAsString();
            
        } else {
            
            ValidityError validityError = null;

            if (reason != null) {
                // The close reason is expected to name a ValidityError constant. Unknown names
                // fall through to ServerSideError.
                try {
                    validityError = ValidityError.valueOf(reason);
                } catch (IllegalArgumentException e) {
                    Log2.warn(logTag, "Couldn't parse response code '" + reason + "'.");
                }
            }
                    
            TkErrorDescriptor errorDescriptor = buildErrorDescriptor(validityError == null ? ValidityError.ServerSideError : validityError, resultPackage);
            throw new ServiceException(errorDescriptor);
        }
    }

    /**
     * Runs after the response frame is sent, so the server learns of a permanent tag error before
     * the local promise fails.
     */
    private static LoopControl checkResult(Holder<ValidityError> lastError, Void result) {
        
        if (lastError.value != null) {
            throw buildError(lastError.value, null);
        }
        
        return LoopControl.Continue;
    }

    private static ServiceException buildError(ValidityError validityError, WebSocketResultFrame resultPackage) {
        TkErrorDescriptor errorDescriptor = buildErrorDescriptor(validityError, resultPackage);
        return new ServiceException(errorDescriptor);
    }

    /**
     * Every send failure is reported as NetworkRelatedError. The original cause is only logged.
     */
    private static Void logTransmitError(Exception e) {
        Log2.debug(logTag, "Couldn't transmit response frame via websocket.", e);
        throw buildError(ValidityError.NetworkRelatedError, null);
    }

    private static Void logDataDisconnectError(Exception e) {
        Log2.error(logTag, "couldn't disconnect data connection");
        return null;
    }

    /**
     * Order: connect both ends, loop over frames, then close both ends. The result frame flows
     * through to extractResult.
     */
    private static Promise<WebSocketResultFrame> runExchange(CancellationToken cancellationToken, NfcChannel channel, Callback<Float, ? extends RuntimeException> reportProgress, Holder<WebSocketSession.CloseInfo> channelResultHolder, WebSocketSession connection) {
        return Async.invokeDirect(() -> transceiveWithSetup(connection, cancellationToken, channel))
            .thenCompose((x) -> handleResponses(connection, cancellationToken, reportProgress, channel, x))
            .thenRun(() -> finishTransaction(connection, channelResultHolder, channel));
    }

    private static Promise<WebSocketSession.CloseInfo> closeConnection(WebSocketSession connection) {
        return connection.close();
    }

    private static Promise<List<Object>> transceiveWithSetup(WebSocketSession connection, CancellationToken cancellationToken, NfcChannel channel) {
        
        // Both connects start together and must both succeed before the loop begins.
        return Async.allOf(connection.connect(cancellationToken), channel.connect(cancellationToken));
    }

    private static Promise<LoopControl> exchange(WebSocketSession connection, CancellationToken cancellationToken, Callback<Float, ? extends RuntimeException> reportProgress, Holder<WebSocketResultFrame> resultHolder, NfcChannel channel) {

        return Async.invokeDirect(() -> receive(connection, cancellationToken))
            .then((String message) -> parseReceivedMessage(reportProgress, message))
            .thenCompose((WebSocketRequestFrame requestFrame) -> handleFrame(resultHolder, channel, cancellationToken, connection, requestFrame));
    }

    private static Promise<String> receive(WebSocketSession connection, CancellationToken cancellationToken) {
        return connection.receive(cancellationToken);
    }

    private static Promise<Void> sendWithErrorHandling(WebSocketSession connection, CancellationToken cancellationToken, String responseJson) {
        return Async.invokeDirect(() -> sendRequest(connection, responseJson, cancellationToken)).recover((Exception e) -> logTransmitError(e));
    }

    private static Promise<Void> sendData(NfcChannel channel, WebSocketDataRequestFrame requestFrame, CancellationToken cancellationToken) {
        return channel.write(requestFrame.getData(), cancellationToken);
    }

    /**
     * The order of the checks matters. A null frame ends the loop. A frame arriving after the
     * result frame is an error. A result frame is stored, and the loop continues until the stream
     * ends.
     */
    private static Promise<LoopControl> handleFrame(Holder<WebSocketResultFrame> resultHolder, NfcChannel channel, CancellationToken cancellationToken, WebSocketSession connection, WebSocketRequestFrame requestFrame) {
        
        if (requestFrame == null) {
            return Async.completedWith(LoopControl.Break);
        }
        
        if (resultHolder.value != null) {
            return Async.failed(new IllegalStateException("received data after result frame was received"));
        }
        
        if (requestFrame instanceof WebSocketResultFrame) {
            resultHolder.value = (WebSocketResultFrame)requestFrame;
            return Async.completedWith(LoopControl.Continue);
        }
        
        // Every frame that is not a result frame is assumed to be a data frame.
        WebSocketDataRequestFrame dataRequestFrame = (WebSocketDataRequestFrame) requestFrame;
        
        Holder<ValidityError> lastError = new Holder<>();
        // Write, read the reply, map tag errors to a frame, serialize, send, and then fail if a
        // permanent error was recorded.
        return Async.invokeDirect(() -> sendData(channel, dataRequestFrame, cancellationToken))
            .thenCompose((Void x) -> finishChannel(channel, cancellationToken, x))
            .then((byte[] x) -> responseFrameFromBytes(x))
            .recover((Exception e) -> toResponseFrame(lastError, e))
            .then((WebSocketResponseFrame response) -> serializeResponse(response))
            .thenCompose((String responseJson) -> sendWithErrorHandling(connection, cancellationToken, responseJson))
            .then((Void x0) -> checkResult(lastError, x0));
    }

    private static Promise<byte[]> finishChannel(NfcChannel channel, CancellationToken cancellationToken, Void ignored) {
        return channel.read(cancellationToken);
    }

    private static Promise<Void> sendRequest(WebSocketSession connection, String text, CancellationToken cancellationToken) {
        return connection.sendText(text, cancellationToken);
    }

    private static Promise<WebSocketResultFrame> handleResponses(WebSocketSession connection, CancellationToken cancellationToken, Callback<Float, ? extends RuntimeException> reportProgress, NfcChannel channel, List<Object> list) {
        
        Holder<WebSocketResultFrame> resultHolder = new Holder<>();
        
        return Async.loopUntilDefault(false)
        
            // Exchange.
            .thenCompose((Void ignored) -> retryExchange(connection, cancellationToken, reportProgress, resultHolder, channel, ignored))
        
            // Extract result.
            .then((Void ignored) -> getResultFrame(resultHolder, ignored));
    }

    /**
     * Both closes run independently, and their failures are only logged, so the result is still
     * extracted. If the WebSocket close fails, the close info stays null and extractResult reports
     * an error.
     */
    private static Promise<Void> finishTransaction(WebSocketSession connection, Holder<WebSocketSession.CloseInfo> channelResultHolder, NfcChannel channel) {
        
        return Async.allOf(
                Async.invokeDirect(() -> closeConnection(connection))
                    .then((WebSocketSession.CloseInfo closeInfo) -> storeResult(channelResultHolder, closeInfo))
                    .recover((Exception e) -> logWebSocketDisconnectError(e)),
                Async.invokeDirect(() -> closeChannel(channel))
                    .recover((Exception e) -> logDataDisconnectError(e)))
            .toVoid();
    }

    private static Promise<Void> retryExchange(WebSocketSession connection, CancellationToken cancellationToken, Callback<Float, ? extends RuntimeException> reportProgress, Holder<WebSocketResultFrame> resultHolder, NfcChannel channel, Void ignored) {
        // Repeats exchange until it returns Break or the token is cancelled.
        return Async.loopUntil(() -> exchange(connection, cancellationToken, reportProgress, resultHolder, channel), cancellationToken);
    }

    private static String toJson(WebSocketResponseFrame responseFrame) {
        return JsonSerialization.toJson2(responseFrame);
    }

    @Override
    public Promise<String> sendNfcRequest(
            NfcChannel channel,
            String url, Integer timeout,
            Callback<Float, RuntimeException> reportProgress,
            CancellationToken cancellationToken) {

        // Filled in by finishTransaction and read by extractResult, so closing must complete
        // before extraction.
        Holder<WebSocketSession.CloseInfo> channelResultHolder = new Holder<>();
        return Async.tryCall(() -> createConnection(url, timeout))
            .thenCompose((WebSocketSession connection) -> runExchange(cancellationToken, channel, reportProgress, channelResultHolder, connection))
            .then((WebSocketResultFrame resultPackage) -> extractResult(channelResultHolder, resultPackage));
    }

    @Override
    public TransceiveTask<String> sendNfcBytes(byte[] key, String nfcRequest, Callback<Float, RuntimeException> reportProgress, CancellationToken cancellationToken) {

        Scheduler scheduler = Schedulers.defaultScheduler();

        // Filled in below, before sendNfcRequest can use the channel. The overrides read it
        // lazily, so it must be set before the first transceive or replaceConnection.
        Holder<Supplier<TagState, RuntimeException>> currentStateHolder = new Holder<>();

        Subject<TagState> stateSubject = new Subject<>();

        RecoverableConnection transceiver = new RecoverableConnection(key) {
            @Override
            public byte[] transceive(byte[] command) throws IOException {
                try {
                    return super.transceive(command);
                } catch (IOException e) {
                    // Published on the scheduler rather than inline, so observers do not run on
                    // the transceiving thread.
                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            stateSubject.publish(currentStateHolder.value.invoke());
                        }
                    });

                    throw e;
                }
            }

            @Override
            public void replaceConnection(byte[] key, TimedTransceiver adapter) {
                super.replaceConnection(key, adapter);
                stateSubject.publish(currentStateHolder.value.invoke());
            }
        };

        Holder<Boolean> completedHolder = new Holder<>();
        // This must be set before the supplier is first invoked, because the ternary unboxes it
        // and null would throw.
        completedHolder.value = false;

        currentStateHolder.value = new Supplier() {
            public TagState currentState() {
                // Completed takes precedence. Otherwise the state is Normal while a delegate is
                // present and WaitingForTag while it is not.
                return completedHolder.value ? TagState.Completed : (transceiver.isConnected() ? TagState.Normal : TagState.WaitingForTag);
            }
            @Override
            public Object invoke() {
                return currentState();
            }
        };

        Promise<String> taskSource = sendNfcRequest(ConnectionSupport.wrapDevice(transceiver), nfcRequest, null, reportProgress, cancellationToken)
            .finallyDo(new ThrowingRunnable<RuntimeException>() {
                @Override
                public void invoke() {

                    // Set before publishing so that the final published state is Completed,
                    // whether the request succeeded or failed.
                    completedHolder.value = true;
                    stateSubject.publish(currentStateHolder.value.invoke());
                }
            });

        TransceiveTask.Transceiver connection = new TransceiveTask.Transceiver() {
            @Override
            public void accept(byte[] key, TimedTransceiver transceiver1) {
                transceiver.replaceConnection(key, transceiver1);
            }
        };

        // Initial state, published before the task is handed out.
        stateSubject.publish(currentStateHolder.value.invoke());

        return new TransceiveTask<>(key, connection, taskSource, stateSubject.asObservable());
    }
}
