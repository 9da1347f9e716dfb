package net.dalsalix.mc.ble2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.dalsalix.codec.LittleEndianCodec;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.m.message.ItemList;
import net.dalsalix.mc.m.message.MessageType;
import net.dalsalix.mc.m.message.TaggedItem;
import net.dalsalix.mc.m.message.Timestamp;
import net.dalsalix.mc.m.message.TransportType;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.model.locksync.ReadLockRelayCommand;
import net.dalsalix.mc.model.locksync.SyncLockResult;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.protocol.SessionContext;
import net.dalsalix.mc.protocol.codec.ItemListCodec;
import net.dalsalix.mc.protocol.codec.PacketWriter;
import net.dalsalix.mc.protocol.codec.Serialization;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LockCommanderTest {

    /**
     * A lock in admin mode (commands go out unencrypted): it answers the public-state command
     * (entity type 1) with its record and every other command with status 1, and keeps the
     * commands it got.
     */
    static class LockPeer implements SessionContext {
        final byte[] lockId;
        final List<byte[]> commands = new ArrayList<>();
        private byte[] reply;

        LockPeer(byte[] lockId) { this.lockId = lockId; }

        byte[] publicState() throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PacketWriter w = new PacketWriter(out);
            w.writeVarByte((byte) 1);
            w.writeByte((byte) 1);                 // a mode byte follows
            w.writeBytes(lockId);
            w.writeInt(16);                        // protocol version
            w.writeTimestamp(Timestamp.fromDate(new Date()));
            w.writeAll(new byte[4]);               // no serial number
            w.writeByte((byte) 1);                 // mode 1: admin
            return out.toByteArray();
        }

        static byte[] items(TaggedItem... items) throws Exception {
            return Serialization.serialize(new ItemListCodec(), new ItemList(Arrays.asList(items)));
        }

        MessageExchange open() throws Exception {
            MessageExchange exchange = new MessageExchange(new ClockOffset(), this, TransportType.NFC_RW);
            exchange.initialize(items(new TaggedItem(MessageType.SessionNonce, new byte[] {1, 1, 0, 5}),
                    new TaggedItem(MessageType.PublicState, publicState())));
            return exchange;
        }

        @Override public Promise<Void> write(byte[] data, CancellationToken ct) {
            try {
                List<TaggedItem> sent = Serialization.deserialize(data, new ItemListCodec()).getEnvelopes();
                byte[] command = sent.get(sent.size() - 1).getContent();   // version, flags, type, ...
                commands.add(command);
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                PacketWriter w = new PacketWriter(response);
                w.writeByte((byte) 1);
                if (command[2] == 1) {
                    w.writeAll(new byte[] {2, 5, 1});  // extra data, details kind, status 1
                    w.writeBytes(publicState());
                } else {
                    w.writeAll(new byte[] {0, 0, 1});
                }
                reply = items(new TaggedItem(MessageType.Response, response.toByteArray()));
                return Async.completed();
            } catch (Exception e) {
                return Async.failed(e);
            }
        }

        @Override public Promise<byte[]> read(CancellationToken ct) { return Async.completedWith(reply); }
        @Override public Promise<Void> connect(CancellationToken ct) { return Async.completed(); }
        @Override public Promise<Void> close() { return Async.completed(); }
        @Override public int getVersion() { return 598; }
    }

    private static LockCommander commander() {
        UserSession noUsers = (UserSession) Proxy.newProxyInstance(UserSession.class.getClassLoader(),
                new Class<?>[] {UserSession.class}, (proxy, method, args) -> Collections.emptyList());
        ClockOffset clock = new ClockOffset();
        return new LockCommander(null, null, null, new CryptCommandExecutor(clock, null, noUsers, null),
                (sender, records) -> { }, null, clock, null, null);
    }

    private static <T> T valueOf(Promise<T> promise) throws Exception {
        for (int i = 0; i < 100 && promise.getOutcome() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(promise.getOutcome() == null ? 10 : 0);
        }
        return promise.getOutcome().get();
    }

    @Test
    public void readingALockGivesItsStateAndAnotherLockIdIsRefused() throws Exception {
        LockPeer lock = new LockPeer(new byte[] {1, 2, 3, 4});

        SyncLockResult read = valueOf(new ReadLockRelayCommand("AQIDBA==")
                .startCommandAsync(commander(), lock.open(), null, NoCancellation.token));
        assertEquals(ValidityError.Ok, read.getErrorCode());
        assertArrayEquals(lock.lockId, read.getLockState().getLockId());
        assertEquals(16, read.getLockState().getProtocolVersionInt());

        SyncLockResult other = valueOf(new ReadLockRelayCommand("BQYHCA==")
                .startCommandAsync(commander(), lock.open(), null, NoCancellation.token));
        assertEquals(ValidityError.DifferentDevice, other.getErrorCode());
    }

    @Test
    public void setTimeSendsTheTimeCommand() throws Exception {
        LockPeer lock = new LockPeer(new byte[] {1, 2, 3, 4});
        long before = Timestamp.fromDate(new Date()).getSeconds();

        CommandResult result = valueOf(commander().setTime(lock.open(), 0, NoCancellation.token));

        assertEquals(CommandResult.CommandResultCode.Ok, result.getCommandResultCode());
        byte[] command = lock.commands.get(0);
        assertEquals(15, command[2]);
        long sent = LittleEndianCodec.decodeUint48(Arrays.copyOfRange(command, 5, 11));
        assertTrue(sent >= before && sent <= Timestamp.fromDate(new Date()).getSeconds());
    }
}
