/*
 * Stands in for a lock at the protocol level, for the app's code under Robolectric. It keeps a
 * small state (lock id, owner binding, clock, firmware, open/closed, admin mode) and answers the
 * app's protocol messages from it, written and read with the app's own codecs (item lists,
 * entities, responses, public-state records). The same lock serves both transports:
 * - BLE: pass it as the MessageHandler of a BleLockStandIn; the session opens with an empty
 *   message, which the lock answers with its first message (session nonce and public state).
 * - NFC: tap() gives the intent of the lock's tag, a stub.card.Type4TagStandIn (needs its
 *   ShadowType4IsoDep) whose NDEF message is that first message; each NDEF message the app
 *   writes goes to the lock and the answer replaces it. remove() takes the tag out of the field.
 * Commands: 1 public state, 2 leave admin mode, 3 unbind offline, 4 custom commands (the lock's
 * list: its command set id and entries), 6 lock mode, 13/14 custom command (owner /
 * unauthenticated: one of the listed entries under the set id; the lock keeps the last run),
 * 15 set time, 16/17/18 firmware start/chunk/finish,
 * 65 trigger (opens), 7 empty commit. In admin mode every plain command is accepted; otherwise
 * only the reads (1, 4), firmware chunks (17) and commands that come with the server's
 * Certificate item (sent by the backend through the relay, see LockRelay) are; encrypted
 * containers are refused (the lock holds no keys). A ProvisioningBaseData item with the server's
 * certificate binds the lock to the owner it names, or unbinds it when empty.
 * A firmware file descriptor starts with the new version (4 bytes, little endian); the finish
 * command carries the same descriptor, and the lock then runs the received image.
 */
package net.dalsalix.stub.lock;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.dalsalix.mc.m.message.CustomCommands;
import net.dalsalix.mc.m.message.Element;
import net.dalsalix.mc.m.message.ItemList;
import net.dalsalix.mc.m.message.MessageType;
import net.dalsalix.mc.m.message.TaggedItem;
import net.dalsalix.mc.m.message.Timestamp;
import net.dalsalix.mc.nfc.NdefCodec;
import net.dalsalix.mc.protocol.codec.ItemListCodec;
import net.dalsalix.mc.protocol.codec.PacketReader;
import net.dalsalix.mc.protocol.codec.PacketWriter;
import net.dalsalix.mc.protocol.codec.Serialization;
import net.dalsalix.stub.card.Type4TagStandIn;

public class LockStandIn implements BleLockStandIn.MessageHandler {

    /** Protocol version 32: the public state carries the bound flag and the firmware fields. */
    public static final int PROTOCOL_VERSION = 32;

    private final byte[] lockId;
    private final int manufacturerId;
    private final String fwType;
    private String owner;
    private boolean admin = true;
    private boolean open;
    private long clockOffsetMillis;
    private long fwVersion;
    private byte[] firmware;
    private byte[] uploadDescriptor;
    private ByteArrayOutputStream upload;
    private int nonce;
    private final CustomCommands.CustomCommandsResult customCommands = new CustomCommands.CustomCommandsResult(3, Arrays.asList(
            new Element(Element.HeaderMode.OwnerMode, 1, false, "", "Hold open"),
            new Element(Element.HeaderMode.Unauthenticated, 2, false, "", "Ring")));
    private Element lastCustomCommand;
    private final Type4TagStandIn tag;

    public LockStandIn(byte[] lockId, int manufacturerId, String fwType, long fwVersion) {
        this.lockId = lockId;
        this.manufacturerId = manufacturerId;
        this.fwType = fwType;
        this.fwVersion = fwVersion;
        tag = new Type4TagStandIn(Arrays.copyOf(lockId, lockId.length + 1), new byte[0]);
        tag.setHandler(message -> {
            try {
                return NdefCodec.encodePayload(onMessage(NdefCodec.decodePayload(message)));
            } catch (Exception e) {
                return NdefCodec.encodePayload(hello());
            }
        });
    }

    public byte[] getLockId() { return lockId; }
    public synchronized String getOwner() { return owner; }
    public synchronized boolean isAdmin() { return admin; }
    public synchronized boolean isOpen() { return open; }
    public synchronized long getFwVersion() { return fwVersion; }
    public synchronized byte[] getFirmware() { return firmware; }
    public synchronized Element getLastCustomCommand() { return lastCustomCommand; }
    public synchronized Date getTime() { return new Date(System.currentTimeMillis() + clockOffsetMillis); }

    public synchronized LockStandIn setClockOffset(long millis) { this.clockOffsetMillis = millis; return this; }

    // ---------------------------------------------------------------------------------------------
    // NFC

    /**
     * Brings the lock's tag into the field and gives the intent the tap delivers: a Type 4 tag
     * (stub.card.Type4TagStandIn) whose NDEF message is the lock's first message.
     */
    public Intent tap() {
        tag.setMessage(NdefCodec.encodePayload(hello()));
        tag.setPresent(true);
        return tag.tapIntent();
    }

    /** Takes the tag out of the field: further exchanges fail as with a lost tag. */
    public void remove() {
        tag.setPresent(false);
    }

    // ---------------------------------------------------------------------------------------------
    // Protocol

    /** The first message of a session: a fresh session nonce and the public state. */
    public synchronized byte[] hello() {
        try {
            ByteArrayOutputStream nonceBody = new ByteArrayOutputStream();
            PacketWriter w = new PacketWriter(nonceBody);
            w.writeVarByte((byte) 1);
            w.writeBytes(ByteBuffer.allocate(4).putInt(++nonce).array());
            return items(Arrays.asList(new TaggedItem(MessageType.SessionNonce, nonceBody.toByteArray()),
                    new TaggedItem(MessageType.PublicState, publicState())));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers one whole message; an empty or unreadable one (re)opens the session. */
    @Override
    public synchronized byte[] onMessage(byte[] message) {
        List<TaggedItem> items;
        try {
            items = Serialization.deserialize(message, new ItemListCodec()).getEnvelopes();
        } catch (Exception e) {
            return hello();
        }
        boolean fromServer = false;
        for (TaggedItem item : items) {
            fromServer |= item.getType() == MessageType.Certificate;
        }
        List<TaggedItem> responses = new ArrayList<>();
        try {
            for (TaggedItem item : items) {
                if (item.getType() == MessageType.Command) {
                    responses.add(response(command(item.getContent(), fromServer)));
                } else if (item.getType() == MessageType.ProvisioningBaseData) {
                    if (fromServer) {
                        owner = item.getContent().length == 0 ? null : new String(item.getContent(), StandardCharsets.UTF_8);
                        admin |= owner == null;
                    }
                    responses.add(response(status(fromServer ? 1 : 2)));
                } else if (item.getType() == MessageType.CryptContainer) {
                    responses.add(response(status(2)));
                }
            }
            return items(responses);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An entity: version 1, flags (1 key ref, 2 payload), type, then the key ref and payload. */
    private byte[] command(byte[] entity, boolean fromServer) throws IOException {
        PacketReader r = new PacketReader(new ByteArrayInputStream(entity));
        r.readCount();
        int flags = r.readByteValue();
        int type = r.readCount() & 0xFF;
        if ((flags & 1) != 0) {
            r.readShortBytes();
        }
        PacketReader p = new PacketReader(new ByteArrayInputStream((flags & 2) != 0 ? r.readShortBytes() : new byte[0]));
        if (!admin && !fromServer && type != 1 && type != 4 && type != 17) {
            return status(2);
        }
        switch (type) {
            case 1:
                return frame(5, 1, publicState());
            case 2:
                admin = false;
                break;
            case 3:
                owner = null;
                admin = true;
                break;
            case 4:
                return frame(6, 1, customCommands());
            case 6: {
                int kind = p.readByteValue() & 0x0F;
                admin = kind == 1 || (kind == 3 && !admin);
                break;
            }
            case 13:
            case 14: {
                p.readByteValue();
                int set = p.readByteValue(), id = p.readByteValue();
                Element.HeaderMode mode = type == 13 ? Element.HeaderMode.OwnerMode : Element.HeaderMode.Unauthenticated;
                Element run = null;
                for (Element e : customCommands.getEntries()) {
                    run = set == customCommands.getCount() && e.getCounter() == id && e.getMode() == mode ? e : run;
                }
                if (run == null) {
                    return status(2);
                }
                lastCustomCommand = run;
                break;
            }
            case 15:
                clockOffsetMillis = p.readTimestamp().toDate().getTime() - System.currentTimeMillis();
                break;
            case 16:
                uploadDescriptor = p.readShortBytes();
                upload = new ByteArrayOutputStream();
                break;
            case 17:
                if (upload == null) {
                    return status(2);
                }
                upload.write(p.readShortBytes());
                break;
            case 18: {
                byte[] descriptor = p.readShortBytes();
                if (upload == null || !Arrays.equals(descriptor, uploadDescriptor)) {
                    return status(2);
                }
                firmware = upload.toByteArray();
                fwVersion = new PacketReader(new ByteArrayInputStream(descriptor)).readUnsignedInt();
                upload = null;
                break;
            }
            case 65:
                open = true;
                break;
            default:
                break;
        }
        return status(1);
    }

    /**
     * The public state record: flags (1 mode byte, 0x20 extension block, 0x40 bound), lock id,
     * protocol version, clock, serial number (none), mode, extension count (0), then the
     * manufacturer id, firmware version and firmware type.
     */
    private byte[] publicState() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PacketWriter w = new PacketWriter(out);
        w.writeVarByte((byte) 1);
        w.writeByte((byte) (0x01 | 0x20 | (owner != null ? 0x40 : 0)));
        w.writeBytes(lockId);
        w.writeInt(PROTOCOL_VERSION);
        w.writeTimestamp(Timestamp.fromDate(getTime()));
        w.writeAll(new byte[4]);
        w.writeByte((byte) (admin ? 1 : 0));
        w.writeInt(0);
        w.writeByte((byte) 0x43);
        w.writeInt(manufacturerId);
        w.writeAll(ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt((int) fwVersion).array());
        byte[] type = fwType.getBytes(StandardCharsets.US_ASCII);
        w.writeByte((byte) type.length);
        w.writeAll(type);
        return out.toByteArray();
    }

    /**
     * The custom-command list: flags (1), command set id, flags (0), then each entry: flags
     * (1 verified), mode (1 owner, 2 unauthenticated), id, code (none) and name.
     */
    private byte[] customCommands() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PacketWriter w = new PacketWriter(out);
        w.writeByte((byte) 1);
        w.writeInt(customCommands.getCount());
        w.writeByte((byte) 0);
        w.writeList(customCommands.getEntries(), (e, ew) -> {
            ew.writeByte((byte) (e.isVerified() ? 1 : 0));
            ew.writeByte((byte) (e.getMode().ordinal() + 1));
            ew.writeInt(e.getCounter());
            ew.writeByte((byte) 0);
            byte[] name = e.getName().getBytes(StandardCharsets.UTF_8);
            ew.writeByte((byte) name.length);
            ew.writeAll(name);
        });
        return out.toByteArray();
    }

    private static byte[] status(int status) throws IOException {
        return frame(0, status, null);
    }

    /** A response: version 1, flags (2 extra data), kind, status, then the extra data. */
    private static byte[] frame(int kind, int status, byte[] extra) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PacketWriter w = new PacketWriter(out);
        w.writeVarByte((byte) 1);
        w.writeByte((byte) (extra != null ? 2 : 0));
        w.writeVarByte((byte) kind);
        w.writeVarByte((byte) status);
        if (extra != null) {
            w.writeBytes(extra);
        }
        return out.toByteArray();
    }

    private static TaggedItem response(byte[] frame) {
        return new TaggedItem(MessageType.Response, frame);
    }

    static byte[] items(List<TaggedItem> items) {
        try {
            return Serialization.serialize(new ItemListCodec(), new ItemList(items));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
