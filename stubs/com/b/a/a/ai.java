package com.b.a.a;

/**
 * Stand-in for the obfuscated web-socket library's exception; carries nv-websocket-client's
 * WebSocketException as its cause.
 */
public class ai extends Exception {
    ai(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
