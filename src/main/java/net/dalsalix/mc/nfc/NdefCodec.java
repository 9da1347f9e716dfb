/*
 * Wraps protocol payloads in NDEF messages and unwraps them. encodePayload builds a one-record
 * message whose external type is ProtocolHeader.MAGIC, and decodePayload parses a message and
 * returns the payload of its single record of that type.
 */
package net.dalsalix.mc.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.Arrays;

import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.protocol.ProtocolHeader;

public class NdefCodec {

    /**
     * Returns null when no record matches; a second matching record is rejected with
     * ProtocolException(0) instead of picking one.
     */
    private static NdefRecord findRecord(NdefMessage message) throws ProtocolException {
        NdefRecord ret = null;
        for (NdefRecord record : message.getRecords()) {
            if (record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE && Arrays.equals(ProtocolHeader.MAGIC, record.getType())) {
                if (ret != null) {
                    throw new ProtocolException(0);
                }
                ret = record;
            }
        }
        return ret;
    }

    public static byte[] decodePayload(byte[] data) throws ProtocolException {
        NdefRecord record;
        try {
            NdefMessage message = new NdefMessage(data);
            record = findRecord(message);
        } catch(FormatException exception) {
            throw new ProtocolException(28, exception);
        }
        // A parsable message without a matching record fails with the same code, 28, as one that
        // can't be parsed.
        if (record == null) {
            throw new ProtocolException(28);
        }
        return record.getPayload();
    }

    public static byte[] encodePayload(byte[] data) {
        NdefRecord record = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, ProtocolHeader.MAGIC, new byte[0], data);
        NdefMessage message = new NdefMessage(new NdefRecord[] { record });
        return message.toByteArray();
    }

    /**
     * Number of bytes the NDEF wrapping adds to a payload, measured with a 600 byte payload.
     */
    public static int payloadOverhead = encodePayload(new byte[600]).length - 600;
}
