/*
 * Builds protocol sessions over an NFC tag that exchanges NDEF messages. The tag is wrapped in
 * logging, then in a Transceiver whose every transceive writes one encoded request and reads back
 * one reply, then in an NfcChannel exposed as a SessionContext. openSession seeds the message
 * exchange with the payload of the tag's cached message.
 */
package net.dalsalix.mc.util;

import java.io.IOException;

import lombok.SneakyThrows;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.nfc.NdefCodec;
import net.dalsalix.mc.nfc.NfcChannel;
import net.dalsalix.mc.nfc.NfcLogger;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.protocol.SessionContext;
import net.dalsalix.mc.m.message.TransportType;
import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.iso7816.NdefTagOperations;
import net.dalsalix.iso7816.Transceiver;

public class NfcSessionFactory
{
    public static MessageExchange openSession(ClockOffset clockOffset, NdefTagOperations tag, TransportType transportType) throws ProtocolException
    {
        // The payload is decoded before any connection is created, so a malformed cached payload
        // fails with ProtocolException and nothing gets opened.
        byte[] msg = NdefCodec.decodePayload(tag.getCachedMessage());

        SessionContext connection = createTagConnection(tag);
        MessageExchange exchange = new MessageExchange(clockOffset, connection, transportType);
        exchange.initialize(msg);
        return exchange;
    }

    public static SessionContext createTagConnection(NdefTagOperations tag)
    {
        NfcChannel channel = ConnectionSupport.wrapDevice(createRawChannel(NfcLogger.wrapWithLogging(tag)));
        return new SessionContext()
        {
            @Override
            public Promise<byte[]> read(CancellationToken cancellationToken)
            {
                return channel.read(cancellationToken);
            }

            @Override
            public Promise<Void> connect(CancellationToken cancellationToken)
            {
                return channel.connect(cancellationToken);
            }

            @Override
            public Promise<Void> write(byte[] data, CancellationToken cancellationToken)
            {
                return channel.write(data, cancellationToken);
            }

            @Override
            public Promise<Void> close()
            {
                return channel.close();
            }

            @Override
            public int getVersion()
            {
                int maxSize = tag.getMaxMessageSize();
                // Reports the payload room left after NDEF framing. A tag whose maximum size does
                // not exceed the overhead reports 0 rather than a negative number.
                return maxSize <= NdefCodec.payloadOverhead ? 0 : (maxSize - NdefCodec.payloadOverhead);
            }
        };
    }

    /**
     * Wraps the tag as a transceiver that exchanges encoded NDEF payloads.
     */
    private static Transceiver createRawChannel(NdefTagOperations tag)
    {
        return new Transceiver()
        {
            @Override
            public void connect() throws IOException
            {
                tag.connect();
            }

            @Override
            @SneakyThrows
            public byte[] transceive(byte[] toSend)
            {
                // A null request skips encoding and is passed to the tag as null.
                byte[] msg = toSend == null ? null : NdefCodec.encodePayload(toSend);
                tag.writeMessage(msg);

                // The reply is read only after the write returns. When the tag holds no message,
                // null is returned without decoding.
                msg = tag.readMessage();
                if (msg == null)
                    return null;

                try
                {
                    return NdefCodec.decodePayload(msg);
                }
                catch (ProtocolException e)
                {
                    // Decode errors surface as IOException. @SneakyThrows lets this exception and
                    // the tag's checked exceptions escape without a throws clause.
                    throw new IOException(e);
                }
            }

            @Override
            public void disconnect()
            {
                tag.close();
            }
        };
    }
}
