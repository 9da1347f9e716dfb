/*
 * Implements ConnectionFactory on the com.neovisionaries WebSocket client. create opens a socket
 * for the request URL with its headers and optional SSLContext, turns the library's callbacks into
 * ChannelListener.Events calls, and returns a ChannelListener through which the caller starts the
 * socket, sends text on it and ends it. Nothing connects until onStart is called, and connect and
 * socket errors both reach the listener as ValidityError.NetworkRelatedError.
 */
package net.dalsalix.mc.tracing;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.SocketException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

import net.dalsalix.mc.http.Header;
import net.dalsalix.mc.http.RestRequest;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.util.Log2;

/**
 * A factory for connecting to a web socket.
 */
public class WebSocketChannelFactory implements ConnectionFactory {
    private static final String logTag = "a";

    /**
     * May be null, in which case the client's default SSL settings are used.
     */
    private final SSLContext sslContext;

    public WebSocketChannelFactory(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    public ChannelListener create(final RestRequest request, final ChannelListener.Events listener, final Integer timeout) {
        WebSocketFactory client = new WebSocketFactory();

        if (sslContext != null) {
            client.setSSLContext(sslContext);
        }

        final WebSocket socket;
        try {
            socket = client.createSocket(request.getUrl());
        } catch (IOException e) {
            // A failure creating the socket surfaces from create as UncheckedIOException, not
            // through listener.onFailure.
            throw new UncheckedIOException(e);
        }
        if (request.getHeaders() != null) {
            for (Header header : request.getHeaders()) {
                socket.addHeader(header.getName(), header.getValue());
            }
        }

        // The reading thread can get the first message before onConnected has been handed on, so
        // messages wait for it.
        final CountDownLatch connected = new CountDownLatch(1);

        socket.addListener(new WebSocketAdapter() {
            @Override
            public void onConnectError(WebSocket webSocket, WebSocketException exception) {
                Log2.info(logTag, "Couldn't connect to web socket.", exception);
                listener.onFailure(ValidityError.NetworkRelatedError);
            }

            @Override
            public void onDisconnected(WebSocket webSocket, WebSocketFrame frame1, WebSocketFrame frame2, boolean byInitiator) {
                // Without a first close frame the code is reported as -1 with a null reason.
                listener.onStatus(frame1 == null ? -1 : frame1.getCloseCode(), frame1 == null ? null : frame1.getCloseReason());
            }

            @Override
            public void onTextMessage(WebSocket webSocket, String message) throws InterruptedException {
                // Blocks the library's reading thread until onConnected has finished, so
                // listener.onClose has run before any message is handed on.
                connected.await();
                listener.onMessage(message);
            }

            @Override
            public void handleCallbackError(WebSocket webSocket, Throwable exception) throws Exception {
                Log2.error(logTag, "Unhandled exception in web socket callback.", exception);
                super.handleCallbackError(webSocket, exception);
            }

            @Override
            public void onConnected(WebSocket webSocket, Map<String, List<String>> headers) throws SocketException {
                try {
                    // Connection success is reported through listener.onClose; the timeout, in
                    // milliseconds, becomes the socket read timeout only once connected.
                    listener.onClose();
                    if (timeout != null) {
                        webSocket.getSocket().setSoTimeout(timeout);
                    }
                } finally {
                    // Counted down in finally so that a throwing onClose or setSoTimeout can't
                    // leave message callbacks waiting forever.
                    connected.countDown();
                }
            }

            @Override
            public void onError(WebSocket webSocket, WebSocketException exception) {
                Log2.info(logTag, "Web socket error.", exception);
                listener.onFailure(ValidityError.NetworkRelatedError);
            }
        });

        return new ChannelListener() {
            @Override
            public void onStart() {
                // Returns at once; the outcome arrives later through onConnected or
                // onConnectError.
                socket.connectAsynchronously();
            }

            @Override
            public void onData(String text) {
                socket.sendText(text);
            }

            @Override
            public void onEnd() {
                socket.disconnect();
            }
        };
    }
}
