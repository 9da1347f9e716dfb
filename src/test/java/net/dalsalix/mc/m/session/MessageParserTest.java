package net.dalsalix.mc.m.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import net.dalsalix.mc.m.message.ExtendedRecord;
import net.dalsalix.mc.m.message.Frame;
import net.dalsalix.mc.m.message.ItemList;
import net.dalsalix.mc.m.message.MessageType;
import net.dalsalix.mc.m.message.Packet;
import net.dalsalix.mc.m.message.Point;
import net.dalsalix.mc.m.message.TaggedItem;
import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.protocol.codec.ItemListCodec;
import net.dalsalix.mc.protocol.codec.PacketWriter;
import net.dalsalix.mc.protocol.codec.Serialization;

public class MessageParserTest {

    static final String LONG_NAME = new String(new char[200]).replace('\0', 'n');

    /** A version 0x40 public state with every optional part present. */
    public static byte[] publicState() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PacketWriter w = new PacketWriter(out);
        w.writeVarByte((byte) 1);
        w.writeByte((byte) 0x63);                 // mode, points, extension block, bound
        w.writeBytes(new byte[] {1, 2, 3, 4});    // lock id
        w.writeInt(0x40);                         // protocol version
        w.writeLong(1000);                        // lock time
        w.writeAll(new byte[] {7, 0, 0, 0});      // serial number
        w.writeVarByte((byte) 3);                 // points
        w.writeAll(new byte[] {0x00, (byte) 0xD2, 0x04, 0x01, (byte) 0xF6, (byte) 0xFF, (byte) 0x80, 5, 0});
        w.writeByte((byte) 1);                    // mode
        w.writeInt(3);                            // count
        w.writeByte((byte) 0x7F);                 // extension flags
        w.writeInt(42);                           // manufacturer id
        w.writeAll(new byte[] {9, 0, 0, 0});      // firmware version
        for (String s : new String[] {LONG_NAME, "model", "serial", "unused", "fw"}) {
            w.writeByte((byte) s.length());
            w.writeRawBytes(s.getBytes("US-ASCII"));
        }
        return out.toByteArray();
    }

    public static byte[] items(TaggedItem... items) throws ProtocolException {
        return Serialization.serialize(new ItemListCodec(), new ItemList(Arrays.asList(items)));
    }

    @Test
    public void parseStateReadsTheNonceAndEveryPublicStateField() throws Exception {
        ServerClockTime time = new ServerClockTime(null, new Date(), new Date());
        SessionState state = new MessageParser(null, -1).parseState(time, items(
                new TaggedItem(MessageType.SessionNonce, new byte[] {1, 1, 0, 5}),
                new TaggedItem(MessageType.PublicState, publicState())));

        assertArrayEquals(new byte[] {5}, state.getCertificate().getData());
        assertSame(time, state.getServerTime());
        assertTrue(state.isExtended());
        ExtendedRecord r = state.getRecord();
        assertArrayEquals(new byte[] {1, 2, 3, 4}, r.getLockId());
        assertEquals(0x40, r.getProtocolVersion());
        assertEquals(1000, r.getLockTime().getMillis());
        assertEquals(Long.valueOf(7), r.getSerialNumber());
        assertEquals(1, r.getMode());
        assertEquals(3, r.getCount());
        assertEquals(Boolean.TRUE, r.isBound());
        assertEquals(Integer.valueOf(42), r.getManufacturerId());
        assertEquals(Long.valueOf(9), r.getFwVersion());
        assertEquals(Arrays.asList(LONG_NAME, "model", "serial", "fw"),
                Arrays.asList(r.getDeviceName(), r.getDeviceModel(), r.getDeviceSerial(), r.getFwType()));
        List<Point> p = r.getPoints();
        assertSame(Point.Unit.VOLT, p.get(0).getUnit());
        assertEquals(12.34, p.get(0).getValue(), 1e-9);
        assertEquals(-1.0, p.get(1).getValue(), 1e-9);
        assertSame(Point.Unit.UNIT_128, p.get(2).getUnit());
    }

    @Test
    public void responsesCarryTheirRecordOrJustTheStatus() throws Exception {
        byte[] record = publicState();
        ByteArrayOutputStream details = new ByteArrayOutputStream();
        details.write(new byte[] {1, 2, 5, 1, (byte) record.length, (byte) (record.length >> 8)});
        details.write(record);

        List<Packet> parsed = new MessageParser(null, 0x40).parse(items(
                new TaggedItem(MessageType.Response, details.toByteArray()),
                new TaggedItem(MessageType.Response, new byte[] {1, 0, 2, 5})));  // ack kind, status 5, no extra

        Frame ok = (Frame) parsed.get(0);
        assertEquals(1, ok.getResponseCode());
        assertEquals(0x40, ((ExtendedRecord) ok.getPayload()).getProtocolVersion());
        Frame unauthorized = (Frame) parsed.get(1);
        assertEquals(5, unauthorized.getResponseCode());
        assertNull(unauthorized.getPayload());
    }

    @Test
    public void anUnknownVersionOrAShortFrameFails() throws Exception {
        byte[] good = items(new TaggedItem(MessageType.SessionNonce, new byte[] {1, 0, 0}));
        byte[] badVersion = good.clone();
        badVersion[0] = 2;
        assertFails(badVersion, "Unknown version 2");
        assertFails(Arrays.copyOf(good, good.length - 1), "EOFException");
        assertFails(new byte[] {1, 1, 2, 2, 0, 1, 2}, "EOFException"); // public state cut short
    }

    private static void assertFails(byte[] message, String expected) {
        try {
            new MessageParser(null, -1).parse(message);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ProtocolException);
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }
}
