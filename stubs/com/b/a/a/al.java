package com.b.a.a;

import com.neovisionaries.ws.client.WebSocketFrame;

/**
 * Stand-in for the obfuscated web-socket library's frame; reads a close frame of
 * nv-websocket-client.
 */
public class al {
    private final WebSocketFrame frame;

    private al(WebSocketFrame frame) {
        this.frame = frame;
    }

    static al of(WebSocketFrame frame) {
        return frame == null ? null : new al(frame);
    }

    /** The close code. */
    public int q() {
        return frame.getCloseCode();
    }

    /** The close reason. */
    public String r() {
        return frame.getCloseReason();
    }
}
