/*
 * Stands in for the backend's relay WebSocket endpoints (Direct/LockSync/..., Owners/.../PhysicalLocks/$/Bind,
 * Owners/.../BoundCards/$/Bind/..., Cards/.../Cards/$/Synchronize), part of BackendStandIn.
 * Only the frame plumbing lives here: a RelayHandler registered for the path holds the device logic.
 * Frames: the server sends {"frameType":"Data","data":<Base64>,"progress":p} and reads the client's
 * answer ({"data":<Base64>} or {"state":"TempError"|"PermError"}); it ends with a
 * {"frameType":"Result",...} frame and closes with 1000 "ok", or with a ValidityError name on failure.
 */
package net.dalsalix.stub.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

public class RelayServer extends WebSocketServer {

    /** Device logic of one relay endpoint. Returns the result text, or throws RelayFailure. */
    public interface RelayHandler {
        String handle(Relay relay) throws Exception;
    }

    /** Ends an exchange with an error; validityError is a ValidityError name. */
    public static class RelayFailure extends Exception {
        final String validityError;

        public RelayFailure(String validityError, String message) {
            super(message);
            this.validityError = validityError;
        }
    }

    /** The client reported a tag error instead of reply bytes; state is TempError or PermError. */
    public static class DeviceError extends IOException {
        public final String state;

        DeviceError(String state) {
            super("client reported " + state);
            this.state = state;
        }
    }

    /** One open relay exchange. */
    public class Relay {
        private static final String CLOSED = new String("closed");
        private final WebSocket socket;
        private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        private final String path;
        private final Map<String, String> query;
        private final String userId;
        private final BackendStandIn backend;

        Relay(WebSocket socket, String path, Map<String, String> query, String userId, BackendStandIn backend) {
            this.socket = socket;
            this.path = path;
            this.query = query;
            this.userId = userId;
            this.backend = backend;
        }

        /** The path after api/v1/, decoded, for example "Cards/AQID/Cards/$/Synchronize". */
        public String path() {
            return path;
        }

        public String query(String name) {
            return query.get(name);
        }

        /** The signed-in user whose session cookie opened the socket. */
        public String userId() {
            return userId;
        }

        public BackendStandIn backend() {
            return backend;
        }

        /** Sends bytes to the device and waits for its reply. */
        public byte[] transceive(byte[] data, Float progress) throws IOException, InterruptedException {
            JsonObject frame = new JsonObject();
            frame.addProperty("frameType", "Data");
            frame.addProperty("data", BackendStandIn.b64(data));
            frame.addProperty("progress", progress);
            send(frame.toString());
            String reply = replies.poll(60, TimeUnit.SECONDS);
            if (reply == null || reply == CLOSED) throw new IOException("relay socket closed or silent");
            JsonObject answer = JsonParser.parseString(reply).getAsJsonObject();
            if (BackendStandIn.str(answer, "state") != null) throw new DeviceError(BackendStandIn.str(answer, "state"));
            return Base64.getDecoder().decode(BackendStandIn.str(answer, "data"));
        }

        /**
         * Sends a frame and sees it out: Java-WebSocket's selector thread can take back the write
         * demand of a frame sent from another thread, so it is demanded again while it waits.
         */
        void send(String text) {
            socket.send(text);
            while (socket.hasBufferedData() && socket.isOpen()) {
                onWriteDemand(socket);
                LockSupport.parkNanos(5_000_000);
            }
        }
    }

    final Map<String, RelayHandler> handlers = new ConcurrentHashMap<>();
    private final BackendStandIn backend;
    private final ExecutorService pool;
    private final CountDownLatch started = new CountDownLatch(1);

    RelayServer(BackendStandIn backend, InetSocketAddress address, ExecutorService pool) {
        super(address);
        this.backend = backend;
        this.pool = pool;
        setReuseAddr(true);
        setDaemon(true);
    }

    void startAndWait() throws IOException {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) throw new IOException("relay server did not start");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    void shutdown() {
        try {
            stop(1000);
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        String path = uri.getPath().replaceFirst("^/api/v1/", "");
        Relay relay = new Relay(conn, path, BackendStandIn.Request.parseQuery(uri.getRawQuery()),
                backend.userOfCookie(handshake.getFieldValue("Cookie")), backend);
        conn.setAttachment(relay);
        pool.execute(() -> run(relay));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Relay relay = conn.getAttachment();
        relay.replies.offer(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Relay relay = conn.getAttachment();
        if (relay != null) relay.replies.offer(Relay.CLOSED);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null && conn.getAttachment() != null) ((Relay) conn.getAttachment()).replies.offer(Relay.CLOSED);
    }

    private void run(Relay relay) {
        JsonObject result = new JsonObject();
        result.addProperty("frameType", "Result");
        try {
            if (relay.userId == null) throw new RelayFailure("Forbidden", "no valid session");
            RelayHandler handler = null;
            List<String> vars = new ArrayList<>();
            for (Map.Entry<String, RelayHandler> e : handlers.entrySet()) {
                if (BackendStandIn.Request.matches(relay.path, e.getKey(), vars)) handler = e.getValue();
            }
            if (handler == null) throw new RelayFailure("ServerSideError", "no device logic for " + relay.path);
            result.addProperty("result", handler.handle(relay));
            result.addProperty("resultCode", "Ok");
            send(relay, result, 1000, "ok");
        } catch (Exception e) {
            String error = e instanceof RelayFailure ? ((RelayFailure) e).validityError : "ServerSideError";
            result.add("result", JsonParser.parseString(new String(BackendStandIn.errorBody(error, e.getMessage()), java.nio.charset.StandardCharsets.UTF_8)));
            result.addProperty("resultType", "TkErrorDescriptor");
            result.addProperty("resultCode", error);
            send(relay, result, 4000, error);
        }
    }

    private static void send(Relay relay, JsonObject result, int code, String reason) {
        if (relay.socket.isOpen()) {
            relay.send(result.toString());
            relay.socket.close(code, reason);
        }
    }
}
