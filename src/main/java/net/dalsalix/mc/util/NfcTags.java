/*
 * Adapts Android NFC intents and tags, plus a custom TkTag type, into the NdefTagOperations and
 * transceiver interfaces that the protocol code uses. For a platform Tag, fromTag takes an ISO-DEP
 * Type 4 path when both IsoDep and a cached NDEF message exist, and otherwise wraps the plain Ndef
 * technology. A TkTag is offered to the registered handlers in registration order; when none
 * answers, a placeholder is used that fails every I/O call. When inspecting an intent, the
 * platform tag extra is checked before the TkTag extra.
 */
package net.dalsalix.mc.util;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import net.dalsalix.mc.nfc.TkTag;
import net.dalsalix.mc.protocol.codec.Serialization;
import net.dalsalix.mc.m.message.TransportType;
import net.dalsalix.iso7816.Iso7816Client;
import net.dalsalix.iso7816.NdefTagOperations;
import net.dalsalix.iso7816.TimedTransceiver;
import net.dalsalix.iso7816.Transceiver;
import net.dalsalix.iso7816.Type4NdefTag;
import net.dalsalix.iso7816.Type4NdefTag;
import net.dalsalix.iso7816.VerifyingIso7816Client;

public class NfcTags
{
    private static final String LOG_TAG = "v";

    private static String DEFAULT_CHARSET = "UTF-8";

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the first non-null answer from the registered handlers in registration order.
     * Returns null when no handler is registered or every handler returns null.
     */
    private static Object invokeHandlers(TkTag tag, int mode)
    {
        for (BiFunction<TkTag, Integer, Object, RuntimeException> h : handlers)
        {
            Object result = h.invoke(tag, mode);
            if (result != null)
                return result;
        }
        return null;
    }

    public static Type4NdefTag toTransceiver(Transceiver channel) throws IOException
    {
        return Type4NdefTag.create(new Iso7816Client(channel));
    }

    public static TimedTransceiver fromIsoDep(IsoDep isoDep, byte[] tagId)
    {
        return new TimedTransceiver()
        {
            private boolean connected = false;

            @Override
            @SneakyThrows
            public void connect()
            {
                if (connected)
                    throw new IllegalStateException();
                isoDep.connect();
                connected = true;
            }

            @Override
            @SneakyThrows
            public void disconnect()
            {
                // The flag is cleared before close, so the channel can connect again even if close
                // throws.
                connected = false;
                isoDep.close();
            }

            @Override
            @SneakyThrows
            public byte[] transceive(byte[] toSend)
            {
                return isoDep.transceive(toSend);
            }

            @Override
            public void setTimeout(int timeoutMillis)
            {
                isoDep.setTimeout(timeoutMillis);
            }

            @Override
            public String describe()
            {
                // Includes the tag id in hex next to the IsoDep's own text.
                return "isoDep(" + Serialization.toHex(tagId) + ";" + isoDep + ")";
            }
        };
    }

    /**
     * Converts an Android technology to an NdefTagOperations.
     *
     * @return The operations object or null if not supported.
     */
    public static NdefTagOperations fromTag(Tag tag)
    {
        // Without Ndef support, null is returned even if the tag also offers IsoDep.
        Ndef ndef = Ndef.get(tag);
        if (ndef == null)
            return null;

        NdefMessage cachedMessage = ndef.getCachedNdefMessage();

        TimedTransceiver transceiver = getIsoDepChannel(tag);
        // The Type 4 object is built from the cached message bytes, so a missing cached message
        // forces the Ndef fallback in the same way a missing IsoDep does.
        if ((transceiver == null) || (cachedMessage == null))
            return fromNdef(ndef, tag.getId());

        VerifyingIso7816Client client = new VerifyingIso7816Client(transceiver, true);
        byte[] cachedMessageBytes = cachedMessage.toByteArray();
        return new Type4NdefTag(client, cachedMessageBytes);
    }

    public static NdefTagOperations fromNdef(Ndef ndef, byte[] tagId)
    {
        return new NdefTagOperations()
        {
            @Override
            @SneakyThrows
            public void connect()
            {
                ndef.connect();
            }

            @Override
            @SneakyThrows
            public void writeMessage(byte[] message)
            {
                // A FormatException from building or writing the message is rethrown as
                // IOException.
                try
                {
                    ndef.writeNdefMessage(new NdefMessage(message));
                }
                catch (FormatException e)
                {
                    throw new IOException(e);
                }
            }

            @Override
            @SneakyThrows
            public void close()
            {
                ndef.close();
            }

            @Override
            public byte[] getCachedMessage()
            {
                NdefMessage msg;
                try
                {
                    // Any failure here, checked or not, is rethrown wrapped in a RuntimeException.
                    // A tag without a cached message gives null.
                    msg = ndef.getCachedNdefMessage();
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
                return msg == null ? null : msg.toByteArray();
            }

            @Override
            @SneakyThrows
            public byte[] readMessage()
            {
                NdefMessage msg;
                try
                {
                    // Unlike getCachedMessage, this reads from the tag again. An empty tag gives
                    // null.
                    msg = ndef.getNdefMessage();
                }
                catch (FormatException e)
                {
                    throw new IOException(e);
                }
                return msg == null ? null : msg.toByteArray();
            }

            @Override
            public String describe()
            {
                return "Ndef(" + Serialization.toHex(tagId) + ";" + ndef + ")";
            }

            @Override
            public int getMaxMessageSize()
            {
                return ndef.getMaxSize();
            }
        };
    }

    public static NdefTagOperations fromTkTag(TkTag tag)
    {
        // Mode 6 is passed to each handler. A non-null answer must be an NdefTagOperations, or the
        // cast throws ClassCastException.
        NdefTagOperations result = (NdefTagOperations) invokeHandlers(tag, 6);
        if (result != null)
            return result;

        // Fallback used when no handler claims the tag. Connect, write and read throw
        // TagLostException, and close does nothing. It reports no cached message and a maximum
        // size of 0, which NfcSessionFactory turns into a capacity of 0.
        return new NdefTagOperations()
        {
            @Override
            @SneakyThrows
            public void connect()
            {
                throw new TagLostException();
            }

            @Override
            @SneakyThrows
            public void writeMessage(byte[] message)
            {
                throw new TagLostException();
            }

            @Override
            public void close()
            {
            }

            @Override
            public byte[] getCachedMessage()
            {
                return null;
            }

            @Override
            @SneakyThrows
            public byte[] readMessage()
            {
                throw new TagLostException();
            }

            @Override
            public String describe()
            {
                return "[TkTag not found substitute]";
            }

            @Override
            public int getMaxMessageSize()
            {
                return 0;
            }
        };
    }

    /**
     * Returns the transport type of the tag carried by the intent, or null if there is none.
     */
    public static TransportType detectTagType(Intent intent)
    {
        if (intent == null)
            return null;

        // The platform tag is checked first, so an intent carrying both extras is reported as
        // NFC_RW.
        if (intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) instanceof Tag)
            return TransportType.NFC_RW;

        if (intent.getParcelableExtra(TkTag.EXTRA_TK_TAG) instanceof TkTag)
            return TransportType.NFC_HCE;

        return null;
    }

    /**
     * Shared by all callers and kept in insertion order. Registering the same handler twice makes
     * it run twice per lookup.
     */
    private static List<BiFunction<TkTag, Integer, Object, RuntimeException>> handlers = new ArrayList<>();
    public static void registerHandler(BiFunction<TkTag, Integer, Object, RuntimeException> handler)
    {
        handlers.add(handler);
    }

    public static TimedTransceiver getIsoDepChannel(Tag tag)
    {
        // Returns null when the tag does not support ISO-DEP.
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null)
            return null;

        return fromIsoDep(isoDep, tag.getId());
    }

    /**
     * Unlike detectTagType, this requires a non-null intent. Returns null when neither extra is
     * present or when the platform tag lacks Ndef.
     */
    public static NdefTagOperations fromIntent(Intent intent)
    {
        Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (t != null)
        {
            return fromTag(t);
        }

        TkTag tk = intent.getParcelableExtra(TkTag.EXTRA_TK_TAG);
        if (tk != null)
            return fromTkTag(tk);

        return null;
    }

    /**
     * Attempts to read the tag id for the given intent. Returns null if the tag id cannot be found.
     */
    public static byte[] getTagId(Intent intent)
    {
        // Only platform tags yield an id here; an intent carrying just a TkTag gives null.
        Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (t != null)
            return t.getId();

        return null;
    }
}
