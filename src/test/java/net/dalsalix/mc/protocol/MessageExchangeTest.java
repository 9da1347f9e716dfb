package net.dalsalix.mc.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.m.message.Frame;
import net.dalsalix.mc.m.message.ItemList;
import net.dalsalix.mc.m.message.MessageType;
import net.dalsalix.mc.m.message.Packet;
import net.dalsalix.mc.m.message.TaggedItem;
import net.dalsalix.mc.m.message.TransportType;
import net.dalsalix.mc.m.session.MessageParserTest;
import net.dalsalix.mc.protocol.codec.ItemListCodec;
import net.dalsalix.mc.protocol.codec.Serialization;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageExchangeTest {

    /** Records what is written and answers every read with the set reply. */
    static class FakeLock implements SessionContext {
        final List<byte[]> written = new ArrayList<>();
        byte[] reply;

        @Override public Promise<Void> connect(CancellationToken ct) { return Async.completed(); }
        @Override public Promise<Void> write(byte[] data, CancellationToken ct) { written.add(data); return Async.completed(); }
        @Override public Promise<byte[]> read(CancellationToken ct) { return Async.completedWith(reply); }
        @Override public Promise<Void> close() { return Async.completed(); }
        @Override public int getVersion() { return 598; }
    }

    @Test
    public void sendRecordsWritesTheItemsAndAnExpiredNonceReplyClearsTheSessionNonce() throws Exception {
        FakeLock lock = new FakeLock();
        MessageExchange exchange = new MessageExchange(new ClockOffset(), lock, TransportType.BLE);
        exchange.initialize(MessageParserTest.items(
                new TaggedItem(MessageType.SessionNonce, new byte[] {1, 1, 0, 5}),
                new TaggedItem(MessageType.PublicState, MessageParserTest.publicState())));
        assertNotNull(exchange.getSession().getCertificate());

        lock.reply = MessageParserTest.items(new TaggedItem(MessageType.Response, new byte[] {1, 0, 0, 9}));
        List<TaggedItem> request = Arrays.asList(new TaggedItem(MessageType.Command, 3, new byte[] {1, 2}));
        Promise<List<Packet>> sent = exchange.sendRecords(request, null, NoCancellation.token);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(9, ((Frame) sent.getOutcome().get().get(0)).getResponseCode());
        assertNull(exchange.getSession().getCertificate());
        assertArrayEquals(Serialization.serialize(new ItemListCodec(), new ItemList(request)), lock.written.get(0));
    }
}
