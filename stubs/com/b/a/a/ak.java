package com.b.a.a;

import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the obfuscated web-socket library's socket factory; hands on to
 * nv-websocket-client's WebSocketFactory.
 */
public class ak {
    private final WebSocketFactory factory = new WebSocketFactory();

    public void a(SSLContext sslContext) {
        factory.setSSLContext(sslContext);
    }

    /** Creates an unconnected socket for the url; a bad url fails with an unchecked exception. */
    public af a(String url) {
        try {
            return new af(factory.createSocket(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
