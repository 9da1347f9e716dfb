package com.b.a.a;

import java.net.SocketException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the obfuscated web-socket library's listener adapter: every callback does nothing
 * until overridden. Registered through af.a(ag), which maps nv-websocket-client's callbacks here.
 */
public class ag {
    /** The connect attempt failed. */
    public void a(af webSocket, ai exception) {
    }

    /** The connection closed; the frames are the server's and the client's close frames (or null). */
    public void a(af webSocket, al serverCloseFrame, al clientCloseFrame, boolean closedByServer) {
    }

    /** A text message arrived. */
    public void a(af webSocket, String text) {
    }

    /** Another callback threw. */
    public void a(af webSocket, Throwable cause) {
    }

    /** The opening handshake succeeded. */
    public void a(af webSocket, Map<String, List<String>> headers) throws SocketException {
    }

    /** An error occurred on the open connection. */
    public void b(af webSocket, ai exception) {
    }
}
