/*
 * Stands in for the backend's device logic of the card relay endpoints (the vendor's backend can't
 * be had here); install() plugs it into BackendStandIn. Through the app's relay it reads and writes
 * the card's NDEF file with Type 4 APDUs and keeps a card record in the NDEF message: the bound
 * card id and the ids of the keys (card grants) on the card.
 * - Owners/{owner}/BoundCards/$/Bind/{uid}: binds the card to the owner and writes a record with no keys.
 * - Cards/{uid}/Cards/$/Synchronize: a blank card (no record) stays as it is; a record of an erased
 *   card is wiped; a bound card gets its keys written; a record naming no card here fails with UnknownCard.
 * A tag lost on the way (TempError) makes the step start again once the card is back.
 */
package net.dalsalix.stub.card;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import net.dalsalix.stub.backend.BackendStandIn;
import net.dalsalix.stub.backend.RelayServer.DeviceError;
import net.dalsalix.stub.backend.RelayServer.Relay;
import net.dalsalix.stub.backend.RelayServer.RelayFailure;

public final class CardRelay {

    private static final byte TNF_EXTERNAL = 4;
    private static final byte[] CARD_TYPE = "dalsalix.net:card".getBytes(StandardCharsets.US_ASCII);

    private CardRelay() {
    }

    public static void install(BackendStandIn backend) {
        backend.onRelay("Owners/*/BoundCards/$/Bind/*", CardRelay::bind);
        backend.onRelay("Cards/*/Cards/$/Synchronize", CardRelay::synchronize);
    }

    private static String bind(Relay relay) throws Exception {
        String[] path = relay.path().split("/");
        NdefFile file = NdefFile.read(relay);
        String cardId = relay.backend().bindCard(relay.userId(), path[1], Base64.getUrlDecoder().decode(path[5]));
        JsonObject data = new JsonObject();
        data.addProperty("card", cardId);
        data.add("keys", new JsonArray());
        file.write(relay, withCardData(file.message, data));
        return cardId;
    }

    private static String synchronize(Relay relay) throws Exception {
        byte[] uid = Base64.getUrlDecoder().decode(relay.path().split("/")[1]);
        NdefFile file = NdefFile.read(relay);
        JsonObject data = cardData(file.message);
        if (data == null) return "blank";
        JsonObject card = relay.backend().card(data.get("card").getAsString());
        if (card == null || !Arrays.equals(uid, Base64.getUrlDecoder().decode(card.get("uid").getAsString()))) {
            throw new RelayFailure("UnknownCard", "the card names no card of this backend");
        }
        if (card.get("ownerAccountId").isJsonNull()) {
            file.write(relay, withCardData(file.message, null));
            return "erased";
        }
        JsonArray keys = new JsonArray();
        relay.backend().cardGrantIds(data.get("card").getAsString()).forEach(keys::add);
        data.add("keys", keys);
        file.write(relay, withCardData(file.message, data));
        return keys.size() + " keys";
    }

    /** The NDEF file of the card in the field, read through the relay. */
    private static final class NdefFile {
        int fileId;
        int maxRead;
        int maxWrite;
        byte[] message;

        static NdefFile read(Relay relay) throws Exception {
            return retrying(() -> {
                NdefFile file = new NdefFile();
                apdu(relay, 0.1f, 0xA4, 0x04, new byte[0]);
                apdu(relay, 0.2f, 0xA4, 0x02, new byte[] {(byte) 0xE1, 0x03});
                byte[] cc = apdu(relay, 0.3f, 0xB0, 0, null, 15);
                file.maxRead = Math.min(0xFF, ((cc[3] & 0xFF) << 8) | (cc[4] & 0xFF));
                file.maxWrite = Math.min(0xFF, ((cc[5] & 0xFF) << 8) | (cc[6] & 0xFF));
                file.fileId = ((cc[9] & 0xFF) << 8) | (cc[10] & 0xFF);
                apdu(relay, 0.4f, 0xA4, 0x02, new byte[] {(byte) (file.fileId >> 8), (byte) file.fileId});
                byte[] nlen = apdu(relay, 0.5f, 0xB0, 0, null, 2);
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                int length = ((nlen[0] & 0xFF) << 8) | (nlen[1] & 0xFF);
                while (message.size() < length) {
                    message.writeBytes(apdu(relay, 0.6f, 0xB0, 2 + message.size(), null, Math.min(file.maxRead, length - message.size())));
                }
                file.message = message.toByteArray();
                return file;
            });
        }

        void write(Relay relay, byte[] newMessage) throws Exception {
            retrying(() -> {
                apdu(relay, 0.7f, 0xA4, 0x04, new byte[0]);
                apdu(relay, 0.7f, 0xA4, 0x02, new byte[] {(byte) (fileId >> 8), (byte) fileId});
                apdu(relay, 0.8f, 0xD6, 0, new byte[2], 0);
                for (int done = 0; done < newMessage.length; done += maxWrite) {
                    apdu(relay, 0.9f, 0xD6, 2 + done, Arrays.copyOfRange(newMessage, done, Math.min(newMessage.length, done + maxWrite)), 0);
                }
                if (newMessage.length > 0) {
                    apdu(relay, 0.95f, 0xD6, 0, new byte[] {(byte) (newMessage.length >> 8), (byte) newMessage.length}, 0);
                }
                return null;
            });
        }
    }

    private interface Step<T> {
        T run() throws Exception;
    }

    private static <T> T retrying(Step<T> step) throws Exception {
        for (int attempt = 1; ; attempt++) {
            try {
                return step.run();
            } catch (DeviceError e) {
                if (!"TempError".equals(e.state) || attempt == 3) throw new RelayFailure("NfcCommunicationError", e.getMessage());
            }
        }
    }

    private static byte[] apdu(Relay relay, float progress, int ins, int p1, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0x00, (byte) ins, (byte) p1, 0x00, (byte) data.length});
        out.writeBytes(data);
        return check(relay.transceive(out.toByteArray(), progress));
    }

    /** READ BINARY (le > 0) or UPDATE BINARY (data) at offset. */
    private static byte[] apdu(Relay relay, float progress, int ins, int offset, byte[] data, int le) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0x00, (byte) ins, (byte) (offset >> 8), (byte) offset});
        if (data != null) {
            out.write(data.length);
            out.writeBytes(data);
        } else {
            out.write(le);
        }
        return check(relay.transceive(out.toByteArray(), progress));
    }

    private static byte[] check(byte[] reply) throws RelayFailure {
        if (reply.length < 2 || reply[reply.length - 2] != (byte) 0x90 || reply[reply.length - 1] != 0x00) {
            throw new RelayFailure("CardProtocolError", "the card refused a command");
        }
        return Arrays.copyOf(reply, reply.length - 2);
    }

    /** The card record's content, or null when the message holds none. */
    static JsonObject cardData(byte[] message) {
        for (byte[][] r : parse(message)) {
            if (r[0][0] == TNF_EXTERNAL && Arrays.equals(r[1], CARD_TYPE)) {
                return JsonParser.parseString(new String(r[3], StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        return null;
    }

    /** The message with its card record replaced by one holding data, or removed when data is null. */
    static byte[] withCardData(byte[] message, JsonObject data) {
        List<byte[][]> records = parse(message);
        records.removeIf(r -> r[0][0] == TNF_EXTERNAL && Arrays.equals(r[1], CARD_TYPE));
        if (data != null) records.add(new byte[][] {{TNF_EXTERNAL}, CARD_TYPE, {}, data.toString().getBytes(StandardCharsets.UTF_8)});
        return encode(records);
    }

    /** NDEF records as {tnf}, type, id, payload (chunked records aside). */
    private static List<byte[][]> parse(byte[] m) {
        List<byte[][]> records = new ArrayList<>();
        int i = 0;
        while (i < m.length) {
            int header = m[i++] & 0xFF;
            int typeLength = m[i++] & 0xFF;
            int payloadLength;
            if ((header & 0x10) != 0) {
                payloadLength = m[i++] & 0xFF;
            } else {
                payloadLength = ByteBuffer.wrap(m, i, 4).getInt();
                i += 4;
            }
            int idLength = (header & 0x08) != 0 ? m[i++] & 0xFF : 0;
            byte[] type = Arrays.copyOfRange(m, i, i += typeLength);
            byte[] id = Arrays.copyOfRange(m, i, i += idLength);
            byte[] payload = Arrays.copyOfRange(m, i, i += payloadLength);
            records.add(new byte[][] {{(byte) (header & 0x07)}, type, id, payload});
        }
        return records;
    }

    private static byte[] encode(List<byte[][]> records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n = 0; n < records.size(); n++) {
            byte[][] r = records.get(n);
            boolean shortRecord = r[3].length < 256;
            out.write(r[0][0] | (n == 0 ? 0x80 : 0) | (n == records.size() - 1 ? 0x40 : 0) | (shortRecord ? 0x10 : 0) | (r[2].length > 0 ? 0x08 : 0));
            out.write(r[1].length);
            if (shortRecord) out.write(r[3].length);
            else out.writeBytes(ByteBuffer.allocate(4).putInt(r[3].length).array());
            if (r[2].length > 0) out.write(r[2].length);
            out.writeBytes(r[1]);
            out.writeBytes(r[2]);
            out.writeBytes(r[3]);
        }
        return out.toByteArray();
    }
}
