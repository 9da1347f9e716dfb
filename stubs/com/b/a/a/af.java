package com.b.a.a;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the obfuscated web-socket library's socket; hands on to nv-websocket-client's
 * WebSocket.
 */
public class af {
    private final WebSocket socket;

    af(WebSocket socket) {
        this.socket = socket;
    }

    public void a(String name, String value) {
        socket.addHeader(name, value);
    }

    /**
     * Registers the listener; each nv callback is handed on to the matching ag member. nv calls
     * onConnected once both its threads have started, so its reading thread can get the first
     * message before that: messages wait until the connected callback has been handed on.
     */
    public void a(final ag listener) {
        final CountDownLatch connected = new CountDownLatch(1);
        socket.addListener(new WebSocketAdapter() {
            @Override
            public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                try {
                    listener.a(af.this, headers);
                } finally {
                    connected.countDown();
                }
            }

            @Override
            public void onConnectError(WebSocket websocket, WebSocketException exception) {
                listener.a(af.this, new ai(exception));
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                       WebSocketFrame clientCloseFrame, boolean closedByServer) {
                listener.a(af.this, al.of(serverCloseFrame), al.of(clientCloseFrame), closedByServer);
            }

            @Override
            public void onTextMessage(WebSocket websocket, String text) throws InterruptedException {
                connected.await();
                listener.a(af.this, text);
            }

            @Override
            public void onError(WebSocket websocket, WebSocketException cause) {
                listener.b(af.this, new ai(cause));
            }

            @Override
            public void handleCallbackError(WebSocket websocket, Throwable cause) {
                listener.a(af.this, cause);
            }
        });
    }

    /** Opens the connection on a background thread. */
    public void g() {
        socket.connectAsynchronously();
    }

    public void a(String text) {
        socket.sendText(text);
    }

    /** Starts the closing handshake. */
    public void h() {
        socket.disconnect();
    }

    public Socket e() {
        return socket.getSocket();
    }
}
