/*
 * Stands in for a lock at the protocol level, for the app's code under Robolectric. It keeps a
 * small state (lock id, owner binding, clock, firmware, open/closed, admin mode) and answers the
 * app's protocol messages from it, written and read with the app's own codecs (item lists,
 * entities, responses, public-state records). The same lock serves both transports:
 * - BLE: pass it as the MessageHandler of a BleLockStandIn; the session opens with an empty
 *   message, which the lock answers with its first message (session nonce and public state).
 * - NFC: tap() gives the intent of the lock's tag, a stub.card.Type4TagStandIn (needs its
 *   ShadowType4IsoDep) whose NDEF message is the lock's URI (https://nfc.dalsalix.net/l/ and the
 *   lock id, URL-safe Base64) and then that first message; each NDEF message the app
 *   writes goes to the lock and the answer replaces it. remove() takes the tag out of the field.
 * Commands: 1 public state, 2 leave admin mode, 3 unbind offline, 4 custom commands (the lock's
 * list: its command set id and entries), 6 lock mode, 13/14 custom command (owner /
 * unauthenticated: one of the listed entries under the set id; the lock keeps the last run),
 * 15 set time, 16/17/18 firmware start/chunk/finish,
 * 65 trigger (opens), 7 empty commit. In admin mode every plain command is accepted; otherwise
 * only the reads (1, 4), empty commits (7), firmware chunks (17), commands that come with the
 * server's Certificate item (sent by the backend through the relay, see LockRelay) and commands in
 * a valid crypt container (a user's key, see register) are. A ProvisioningBaseData item with the
 * server's certificate binds the lock to the owner it names (a new lock key, 16 bytes, then the
 * owner id), or unbinds it when empty.
 * Keys: the lock has its own random lock key. register() enters the lock at the backend stand-in
 * as the owner's bound lock and makes the backend issue its keys (issueKeys, which LockRelay's
 * bind calls with the lock key it provisions): a key issued on a user's grant
 * gets a key reference (lock id + grant start, grant id + key end, mobile id + key number; start
 * and end in seconds since 1970, u32) and the key AES-CMAC(lock key, reference), 16 bytes, so
 * the lock derives each key from the reference the app sends.
 * A firmware file descriptor starts with the new version (4 bytes, little endian); the finish
 * command carries the same descriptor, and the lock then runs the received image.
 */
package net.dalsalix.stub.lock;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import com.google.gson.JsonObject;

import net.dalsalix.cipher.CipherEngine;
import net.dalsalix.cipher.CipherException;
import net.dalsalix.crypto.BlockCipherType;
import net.dalsalix.crypto.CipherMode;
import net.dalsalix.crypto.Cmac;
import net.dalsalix.crypto.CryptoProvider;
import net.dalsalix.crypto.PaddingMode;
import net.dalsalix.crypto.RandomSource;
import net.dalsalix.mc.m.message.CustomCommands;
import net.dalsalix.mc.m.message.Element;
import net.dalsalix.mc.m.message.ItemList;
import net.dalsalix.mc.m.message.MessageType;
import net.dalsalix.mc.m.message.TaggedItem;
import net.dalsalix.mc.m.message.Timestamp;
import net.dalsalix.mc.nfc.NdefCodec;
import net.dalsalix.mc.protocol.ProtocolHeader;
import net.dalsalix.mc.protocol.codec.ItemListCodec;
import net.dalsalix.mc.protocol.codec.PacketReader;
import net.dalsalix.mc.protocol.codec.PacketWriter;
import net.dalsalix.mc.protocol.codec.Serialization;
import net.dalsalix.stub.backend.BackendStandIn;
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
    private final byte[] lockKey = new byte[16];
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
        RandomSource.getInstance().nextBytes(lockKey);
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

    /**
     * Enters the lock at the backend as the owner's lock, binds it to the owner (out of admin
     * mode) and makes the backend issue its keys (see the top). Returns the backend's lock id.
     */
    public synchronized String register(BackendStandIn backend, String ownerId) {
        owner = ownerId;
        admin = false;
        issueKeys(backend, lockId, lockKey);
        return backend.bindLock(ownerId, Base64.getEncoder().encodeToString(lockId), manufacturerId);
    }

    /** Makes the backend issue the keys of the lock with this id and lock key (see the top). */
    public static void issueKeys(BackendStandIn backend, byte[] lockId, byte[] lockKey) {
        String physicalLockId = Base64.getEncoder().encodeToString(lockId);
        backend.setKeyIssuer(physicalLockId, (key, grant, lock, mobile) -> {
            try {
                ByteArrayOutputStream ref = new ByteArrayOutputStream();
                PacketWriter w = new PacketWriter(ref);
                w.writeBytes(lockId);
                w.writeAll(u32(grant.has("validFrom") ? Instant.parse(grant.get("validFrom").getAsString()).getEpochSecond() : 0));
                w.writeBytes(grant.get("id").getAsString().getBytes(StandardCharsets.UTF_8));
                w.writeAll(u32(Instant.parse(key.get("validBefore").getAsString()).getEpochSecond()));
                w.writeBytes(mobile.get("id").getAsString().getBytes(StandardCharsets.UTF_8));
                byte[] number = new byte[4];
                RandomSource.getInstance().nextBytes(number);
                w.writeAll(number);
                JsonObject symmetricKey = new JsonObject();
                symmetricKey.addProperty("keyRef", Base64.getEncoder().encodeToString(ref.toByteArray()));
                symmetricKey.addProperty("key", Base64.getEncoder().encodeToString(Cmac.compute(lockKey, ref.toByteArray(), 16, null)));
                symmetricKey.addProperty("cipherAlgorithm", "Aes");
                symmetricKey.addProperty("hashAlgorithm", "Cmac8");
                key.add("key", symmetricKey);
            } catch (IOException | CipherException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // NFC

    /**
     * Brings the lock's tag into the field and gives the intent the tap delivers: a Type 4 tag
     * (stub.card.Type4TagStandIn) whose NDEF message is the lock's URI and its first message.
     */
    public Intent tap() {
        return inField().tapIntent();
    }

    /** Brings the lock's tag, with that message, into the field (of a phone's reader, or of its NfcReaderStandIn). */
    Type4TagStandIn inField() {
        NdefRecord uri = NdefRecord.createUri("https://nfc.dalsalix.net/l/" + Base64.getUrlEncoder().withoutPadding().encodeToString(lockId));
        tag.setMessage(new NdefMessage(uri, new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, ProtocolHeader.MAGIC, new byte[0], hello())).toByteArray());
        tag.setPresent(true);
        return tag;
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
                        byte[] content = item.getContent();
                        owner = content.length == 0 ? null : new String(content, 16, content.length - 16, StandardCharsets.UTF_8);
                        if (owner != null) {
                            System.arraycopy(content, 0, lockKey, 0, 16);
                        }
                        admin |= owner == null;
                    }
                    responses.add(response(status(fromServer ? 1 : 2)));
                } else if (item.getType() == MessageType.CryptContainer) {
                    responses.add(response(crypted(item.getContent())));
                }
            }
            return items(responses);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A crypt container (as SymmetricKeyCodec writes it): version, flags (2 key ref, 4 encrypted,
     * 8 signed, 0x10 key data), the key reference, Block IV, Block key data, Block body (AES-CBC,
     * PKCS5) and Block signature (AES-CMAC, 8 bytes, over all bytes before it, chained from the
     * IV). The lock derives the key from the reference and runs the Command item inside when the
     * container is signed and encrypted, names this lock, carries the session nonce as key data
     * and verifies; then its clock must lie between the grant's start and the key's end (else 5).
     */
    private byte[] crypted(byte[] container) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(container);
        PacketReader r = new PacketReader(in);
        r.readCount();
        int flags = r.readByteValue() & 0xFF;
        int refStart = container.length - in.available();
        byte[] refLockId = r.readShortBytes();
        long validFrom = r.readUnsignedInt();
        r.readShortBytes();
        long validBefore = r.readUnsignedInt();
        r.readShortBytes();
        r.readUnsignedInt();
        byte[] ref = Arrays.copyOfRange(container, refStart, container.length - in.available());
        byte[] iv = r.readShortBytes();
        byte[] keyData = (flags & 0x10) != 0 ? r.readShortBytes() : null;
        byte[] body = r.readShortBytes();
        byte[] signed = Arrays.copyOf(container, container.length - in.available());
        byte[] signature = r.readShortBytes();
        TaggedItem item;
        try {
            byte[] key = Cmac.compute(lockKey, ref, 16, null);
            if ((flags & 0x0C) != 0x0C || !Arrays.equals(refLockId, lockId)
                    || !Arrays.equals(keyData, ByteBuffer.allocate(4).putInt(nonce).array())
                    || !Arrays.equals(signature, Cmac.compute(key, signed, 8, iv))) {
                return status(2);
            }
            CipherEngine aes = CryptoProvider.getInstance().createCipher(BlockCipherType.Aes, CipherMode.CBC, PaddingMode.Pkcs5);
            aes.setKey(key);
            aes.setIv(iv);
            item = ItemListCodec.readItem(new PacketReader(new ByteArrayInputStream(aes.decryptor().transform(body, 0, body.length))));
        } catch (CipherException e) {
            return status(2);
        }
        long now = getTime().getTime() / 1000;
        if (now < validFrom || now >= validBefore) {
            return status(5);
        }
        return item.getType() == MessageType.Command ? command(item.getContent(), true) : status(2);
    }

    /** An entity: version 1, flags (1 key ref, 2 payload), type, then the key ref and payload. */
    private byte[] command(byte[] entity, boolean authorized) throws IOException {
        PacketReader r = new PacketReader(new ByteArrayInputStream(entity));
        r.readCount();
        int flags = r.readByteValue();
        int type = r.readCount() & 0xFF;
        if ((flags & 1) != 0) {
            r.readShortBytes();
        }
        PacketReader p = new PacketReader(new ByteArrayInputStream((flags & 2) != 0 ? r.readShortBytes() : new byte[0]));
        if (!admin && !authorized && type != 1 && type != 4 && type != 7 && type != 17) {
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

    private static byte[] u32(long value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) value).array();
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
