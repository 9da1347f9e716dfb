package net.dalsalix.mc.tracing;

import static net.dalsalix.testing.Await.await;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.http.Header;
import net.dalsalix.mc.nfc.NfcChannel;
import net.dalsalix.stub.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelayTransceiverTest {

    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        // App installs a process-wide cookie handler, which hides the HttpOnly session cookie here
        java.net.CookieHandler.setDefault(null);
        backend = new BackendStandIn(0, "dalsalix").start();
    }

    @After
    public void stopBackend() {
        RelayTransceiver.setWrapEnabled(false);
        backend.stop();
    }

    /** Signs in at the backend and returns the session cookie. */
    private String signIn(String ipId, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.getBaseUri() + "api/v1/Auth/Auth/Authenticate2").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"ipId\":\"" + ipId + "\",\"authToken\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(204, c.getResponseCode());
        return c.getHeaderField("Set-Cookie").split(";")[0];
    }

    /** A card that answers every command with its bytes reversed. */
    private static NfcChannel reversingCard(List<byte[]> commands) {
        return new NfcChannel() {
            private byte[] reply;

            @Override
            public Promise<Void> connect(CancellationToken ct) {
                return Async.completed();
            }

            @Override
            public Promise<Void> write(byte[] data, CancellationToken ct) {
                commands.add(data);
                reply = data.clone();
                for (int i = 0; i < reply.length; i++) {
                    reply[i] = data[data.length - 1 - i];
                }
                return Async.completed();
            }

            @Override
            public Promise<byte[]> read(CancellationToken ct) {
                return Async.completedWith(reply);
            }

            @Override
            public Promise<Void> close() {
                return Async.completed();
            }
        };
    }

    @Test
    public void relaySessionCarriesBytesBothWaysAndEndsOnTheServerResult() throws Exception {
        backend.addUser("com.google", "google:ann@example.com", "ann@example.com");
        String cookie = signIn("com.google", "google:ann@example.com");
        backend.onRelay("Cards/*/Cards/$/Synchronize", relay -> {
            byte[] first = relay.transceive(new byte[] {1, 2, 3}, 0.5f);
            byte[] second = relay.transceive(new byte[] {4, 5}, 0.9f);
            return "card answered " + first.length + "+" + second.length + " bytes, last " + second[0];
        });

        WebSocketChannelFactory sockets = new WebSocketChannelFactory(null);
        ConnectionFactory withSession = (request, events, timeout) -> {
            request.setHeaders(Collections.singletonList(new Header("Cookie", cookie)));
            return sockets.create(request, events, timeout);
        };
        RelayTransceiver.setWrapEnabled(true);
        List<byte[]> commands = new ArrayList<>();
        List<Float> progress = new ArrayList<>();

        Promise<String> result = new RelayTransceiver(() -> true, withSession).sendNfcRequest(
                reversingCard(commands), backend.getBaseUri() + "api/v1/Cards/AQID/Cards/$/Synchronize?pv=2",
                10000, progress::add, NoCancellation.token);

        assertEquals("card answered 3+2 bytes, last 5", await(result));
        assertArrayEquals(new byte[] {1, 2, 3}, commands.get(0));
        assertArrayEquals(new byte[] {4, 5}, commands.get(1));
        assertEquals(0.9f, progress.get(1), 0f);
    }

    @Test
    public void aRelayWithoutSessionFailsWithTheServersError() throws Exception {
        backend.onRelay("Cards/*/Cards/$/Synchronize", relay -> "never");

        Promise<String> result = new RelayTransceiver(() -> true, new WebSocketChannelFactory(null)).sendNfcRequest(
                reversingCard(new ArrayList<>()), backend.getBaseUri() + "api/v1/Cards/AQID/Cards/$/Synchronize?pv=2",
                10000, null, NoCancellation.token);

        try {
            await(result);
            org.junit.Assert.fail("relay without session succeeded");
        } catch (net.dalsalix.mc.async.AsyncException e) {
            assertEquals("Forbidden", ((net.dalsalix.mc.error.ServiceException) e.rootCause()).getErrorCode());
        }
    }
}
