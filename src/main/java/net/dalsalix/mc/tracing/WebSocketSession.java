package net.dalsalix.mc.tracing;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;

/**
 * A stateful abstraction for a websocket.
 */
public interface WebSocketSession {
    /**
     * WebSocketChannelFactory passes -1 and a null reason when it has no status to report.
     */
    class CloseInfo {
        private final int code;
        private final String reason;

        public CloseInfo(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public int getCode() {
            return code;
        }

        public String getReason() {
            return reason;
        }
    }

    /**
     * Connect to the remote, establishing a web socket connection.
     */
    Promise<Void> connect(CancellationToken cancellationToken);

    /**
     * Sends a text message.
     */
    Promise<Void> sendText(String text, CancellationToken cancellationToken);

    /**
     * Returns a task that completes with the close info when the remote disconnects.
     */
    Promise<CloseInfo> awaitDisconnect();

    /**
     * Returns a task that returns the next received text message, or null if the remote disconnected.
     */
    Promise<String> receive(CancellationToken cancellationToken);

    /**
     * Closes the connection and returns the close info.
     */
    Promise<CloseInfo> close();
}
