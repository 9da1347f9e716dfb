package net.dalsalix.mc.tracing;

import com.b.a.a.af;
import com.b.a.a.ag;
import com.b.a.a.ai;
import com.b.a.a.ak;
import com.b.a.a.al;

import java.net.SocketException;
import java.util.List;
import java.util.Map;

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

    private final SSLContext sslContext;

    public WebSocketChannelFactory(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * The returned ChannelListener forwards onStart, onData and onEnd to the socket. Only the
     * callbacks registered below report back through listener.
     */
    @Override
    public ChannelListener create(final RestRequest request, final ChannelListener.Events listener, final Integer timeout) {
        ak client = new ak();

        // A null SSLContext skips this configuration.
        if (sslContext != null) {
            client.a(sslContext);
        }

        final af socket = client.a(request.getUrl());
        // Null headers mean none are added.
        if (request.getHeaders() != null) {
            for (Header header : request.getHeaders()) {
                socket.a(header.getName(), header.getValue());
            }
        }

        // Both failure callbacks report the same NetworkRelatedError, so the logged exception is
        // the only detail that tells them apart.
        socket.a(new ag() {
            @Override
            public void a(af webSocket, ai exception) {
                Log2.info(logTag, "Couldn't connect to web socket.", exception);
                listener.onFailure(ValidityError.NetworkRelatedError);
            }

            @Override
            public void a(af webSocket, al frame1, al frame2, boolean byInitiator) {
                // Without a status object the code is -1 and the reason null.
                listener.onStatus(frame1 == null ? -1 : frame1.q(), frame1 == null ? null : frame1.r());
            }

            @Override
            public void a(af webSocket, String message) {
                listener.onMessage(message);
            }

            @Override
            public void a(af webSocket, Throwable exception) {
                Log2.error(logTag, "Unhandled exception in web socket callback.", exception);
                // Logged first, then passed to the inherited handler.
                super.a(webSocket, exception);
            }

            @Override
            public void a(af webSocket, Map<String, List<String>> headers) throws SocketException {
                // WebSocketConnection turns this onClose into its Connect event. A null timeout
                // leaves the read timeout unchanged, and setSoTimeout may throw SocketException
                // out of this callback.
                listener.onClose();
                if (timeout != null) {
                    webSocket.e().setSoTimeout(timeout);
                }
            }

            @Override
            public void b(af webSocket, ai exception) {
                Log2.info(logTag, "Web socket error.", exception);
                listener.onFailure(ValidityError.NetworkRelatedError);
            }
        });

        return new ChannelListener() {
            @Override
            public void onStart() {
                socket.g();
            }

            @Override
            public void onData(String text) {
                socket.a(text);
            }

            @Override
            public void onEnd() {
                socket.h();
            }
        };
    }
}
