/*
 * Stands in for an NFC Forum Type 4 tag (an ISO-DEP tag with an NDEF file) under Robolectric, for
 * the NFC cards and lock tags that can't be had here. It answers the APDUs the app sends: the
 * empty probe, SELECT of the application and of a file (CC E103, NDEF E104), READ BINARY,
 * UPDATE BINARY and DESELECT; anything else gets 6D 00. It can leave the field (every exchange
 * then throws TagLostException) and come back. An NdefHandler may answer each NDEF message the app
 * writes with new NDEF content. Needs ShadowType4IsoDep; tag() gives the android Tag a tap carries.
 */
package net.dalsalix.stub.card;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Type4TagStandIn {

    /** Answers a message the app wrote to the NDEF file: the new file content, or null to keep it. */
    public interface NdefHandler {
        byte[] onWrite(byte[] message);
    }

    private static final int NFC_A = 1, ISO_DEP = 3, NDEF = 6;
    private static final int CC_FILE = 0xE103, NDEF_FILE = 0xE104;
    private static final int MAX_NDEF = 1024, MAX_APDU = 0xF0;
    private static final byte[] OK = {(byte) 0x90, 0x00};
    static final Map<String, Type4TagStandIn> TAGS = new ConcurrentHashMap<>();

    private final byte[] id;
    private final byte[] cc;
    private byte[] ndefFile = new byte[MAX_NDEF];
    private NdefHandler handler;
    private boolean present = true;
    private int exchangesLeft = -1;
    private Integer selected;

    public Type4TagStandIn(byte[] id, byte[] ndefMessage) {
        this.id = id.clone();
        this.cc = new byte[] {0x00, 0x0F, 0x20, 0x00, (byte) MAX_APDU, 0x00, (byte) MAX_APDU, 0x04, 0x06,
                (byte) (NDEF_FILE >> 8), (byte) NDEF_FILE, (byte) (MAX_NDEF >> 8), (byte) MAX_NDEF, 0x00, 0x00};
        setMessage(ndefMessage);
        TAGS.put(key(id), this);
    }

    static String key(byte[] id) {
        return Arrays.toString(id);
    }

    public byte[] getId() {
        return id.clone();
    }

    public synchronized void setHandler(NdefHandler handler) {
        this.handler = handler;
    }

    /** The NDEF message now on the tag. */
    public synchronized byte[] getMessage() {
        int length = ((ndefFile[0] & 0xFF) << 8) | (ndefFile[1] & 0xFF);
        return Arrays.copyOfRange(ndefFile, 2, 2 + length);
    }

    public synchronized void setMessage(byte[] message) {
        ndefFile = new byte[MAX_NDEF];
        ndefFile[0] = (byte) (message.length >> 8);
        ndefFile[1] = (byte) message.length;
        System.arraycopy(message, 0, ndefFile, 2, message.length);
    }

    /** Puts the tag into the field or takes it out; taken out, it forgets its selected file. */
    public synchronized void setPresent(boolean present) {
        this.present = present;
        this.exchangesLeft = -1;
        if (!present) selected = null;
    }

    public synchronized boolean isPresent() {
        return present;
    }

    /** The tag leaves the field after answering this many more exchanges. */
    public synchronized void leaveAfter(int exchanges) {
        this.exchangesLeft = exchanges;
    }

    /** The tag as a tap delivers it: NFC-A, ISO-DEP and NDEF (with the message cached at this moment). */
    public Tag tag() {
        Bundle ndef = new Bundle();
        try {
            ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(getMessage()));
        } catch (FormatException e) {
            // An unformatted tag carries no cached message.
        }
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, MAX_NDEF - 2);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, 4);
        return Tag.createMockTag(id, new int[] {NFC_A, ISO_DEP, NDEF}, new Bundle[] {new Bundle(), new Bundle(), ndef}, 1L);
    }

    /** The intent a tap delivers for an NDEF tag: NDEF_DISCOVERED with the first record's URI, the tag, its id and message. */
    public Intent tapIntent() {
        Tag tag = tag();
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        NdefMessage message = tag.getTechExtras(NDEF) == null ? null : tag.getTechExtras(NDEF).getParcelable(Ndef.EXTRA_NDEF_MSG);
        if (message != null) {
            intent.setData(message.getRecords()[0].toUri());
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
        }
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, id);
        return intent;
    }

    synchronized void connect() throws IOException {
        if (!present) throw new TagLostException("tag left the field");
    }

    public synchronized byte[] transceive(byte[] apdu) throws IOException {
        if (!present) throw new TagLostException("tag left the field");
        if (exchangesLeft == 0) {
            setPresent(false);
            throw new TagLostException("tag left the field");
        }
        if (exchangesLeft > 0) exchangesLeft--;
        if (apdu.length == 0) return OK;
        if (apdu.length < 4 || apdu[0] != 0x00 && !(apdu[0] == 0x74 && apdu[1] == (byte) 0xD0)) return sw(0x6E00);
        int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
        switch (apdu[1] & 0xFF) {
            case 0xD0:
                selected = null;
                return OK;
            case 0xA4:
                if (apdu[2] == 0x04) {
                    selected = 0;
                    return OK;
                }
                if (apdu[2] != 0x02 || apdu.length < 7 || selected == null) return sw(0x6A82);
                int file = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
                if (file != CC_FILE && file != NDEF_FILE) return sw(0x6A82);
                selected = file;
                return OK;
            case 0xB0: {
                byte[] content = selected == null ? null : selected == CC_FILE ? cc : selected == NDEF_FILE ? ndefFile : null;
                if (content == null) return sw(0x6986);
                int length = apdu.length > 4 ? apdu[4] & 0xFF : 0;
                if (offset + length > content.length) return sw(0x6B00);
                byte[] reply = Arrays.copyOf(Arrays.copyOfRange(content, offset, offset + length), length + 2);
                reply[length] = (byte) 0x90;
                return reply;
            }
            case 0xD6: {
                if (selected == null || selected != NDEF_FILE) return sw(0x6986);
                int length = apdu[4] & 0xFF;
                if (offset + length > ndefFile.length || apdu.length < 5 + length) return sw(0x6B00);
                System.arraycopy(apdu, 5, ndefFile, offset, length);
                // A non-zero length written last completes a message: the handler may answer it.
                if (offset == 0 && length == 2 && (ndefFile[0] != 0 || ndefFile[1] != 0) && handler != null) {
                    byte[] answer = handler.onWrite(getMessage());
                    if (answer != null) setMessage(answer);
                }
                return OK;
            }
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] sw(int statusWord) {
        return new byte[] {(byte) (statusWord >> 8), (byte) statusWord};
    }
}
