/*
 * Turns serialized session messages into flat lists of parsed packets, and into a SessionState.
 * Both public entry points decode the bytes as an ItemList. parseEnvelopes then walks its tagged
 * items depth first: it picks a codec per item type through createReader, descends into nested
 * item lists and into the single item inside each key container, and hands every other result to a
 * callback. parse collects those results, and parseState picks the certificate and the record out
 * of them. Only the reader for CryptContainer items depends on the KeyResolver given at
 * construction.
 */
package net.dalsalix.mc.m.session;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import net.dalsalix.mc.protocol.KeyResolver;
import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.protocol.codec.ExtendedRecordCodec;
import net.dalsalix.mc.protocol.codec.FallbackReader;
import net.dalsalix.mc.protocol.codec.ItemListCodec;
import net.dalsalix.mc.protocol.codec.KeyContainer;
import net.dalsalix.mc.protocol.codec.PacketReader;
import net.dalsalix.mc.protocol.codec.RawBytesCodec;
import net.dalsalix.mc.protocol.codec.ResponseCodec;
import net.dalsalix.mc.protocol.codec.Serialization;
import net.dalsalix.mc.protocol.codec.Serializer;
import net.dalsalix.mc.protocol.codec.SymmetricKeyCodec;
import net.dalsalix.mc.protocol.codec.TypedBytesCodec;
import net.dalsalix.mc.m.message.ExtendedRecord;
import net.dalsalix.mc.m.message.ItemList;
import net.dalsalix.mc.m.message.MessageType;
import net.dalsalix.mc.m.message.Packet;
import net.dalsalix.mc.m.message.RawPayload;
import net.dalsalix.mc.m.message.TaggedItem;
import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Holder;

public class MessageParser
{
    /**
     * The reader returned for CryptContainer items; it is fixed once in the constructor and shared
     * by every parse.
     */
    private final Serializer<? extends Packet> reader;

 
    public MessageParser (KeyResolver resolver, int cipherInitialOffset)
    {
        // Standard message parser.
        TypedBytesCodec msgReader = new TypedBytesCodec(MessageType.CryptContainer);

        // With a resolver, the symmetric-key codec is given to FallbackReader ahead of the plain
        // typed-bytes codec. Without one, containers are read only as typed bytes.
        if (resolver != null)
        {
            reader = new FallbackReader<>(new SymmetricKeyCodec(resolver, cipherInitialOffset), msgReader);
        }
        else
        {
            reader = msgReader;
        }
    }


    /**
     * Keeps the non-null elements in the order the walk delivers them. The callback always returns
     * true, so every item is visited, and the list grows past its initial top-level size when
     * nested items are added.
     */
    private List<Packet> collectElements (ItemList dataEls)
    {
        final List<Packet> elements = new ArrayList<>(dataEls.getEnvelopes().size());

        parseEnvelopes(dataEls.getEnvelopes(),
            new Function<SessionElement, Boolean, RuntimeException>()
            {
                @Override
                public Boolean invoke (SessionElement el)
                {
                    if (el.getElement() != null)
                    {
                        elements.add(el.getElement());
                    }
                    return true;
                }
            });

        return elements;
    }


    /**
     * Only these five types have a codec. Any other item type, such as Certificate or Command,
     * throws UnsupportedOperationException and aborts the whole walk.
     */
    private Serializer<? extends Packet> createReader (MessageType envelopeType)
    {
        switch (envelopeType)
        {
            case PublicState:
                return new ExtendedRecordCodec();

            case SessionNonce:
                return new RawBytesCodec();

            case Message:
                return new ItemListCodec();

            case Response:
                return new ResponseCodec();

            case CryptContainer:
                return reader;

            default:
                throw new UnsupportedOperationException();
        }
    }


    /**
     * SneakyThrows lets the checked ProtocolException and codec read errors leave without a throws
     * clause.
     */
    @SneakyThrows
    private void parseEnvelopes (
        List<TaggedItem> dataEls,
        Function<SessionElement, Boolean, RuntimeException> callback)
    {
        for (TaggedItem dataEl : dataEls)
        {
            Serializer<? extends Packet> serializer = createReader(dataEl.getType());

            if (serializer == null) continue;

            Packet element = serializer.read(new ByteArrayInputStream(dataEl.getContent()));

            // Recursion:
            if (element instanceof ItemList)
            {
                // Children of a nested list reach the callback first. The list itself is not
                // skipped and is delivered afterwards like any other element.
                parseEnvelopes(((ItemList)element).getEnvelopes(), callback);
            }

            // A key container is replaced by the one item in its payload, parsed by the same
            // rules; the container itself never reaches the callback.
            if (element instanceof KeyContainer)
            {
                KeyContainer symmEnvelope = (KeyContainer)element;

                TaggedItem wrappedElement;
                try
                {
                    wrappedElement = ItemListCodec.readItem(new PacketReader(new ByteArrayInputStream( symmEnvelope.getPayload() )));
                }
                catch (IOException ex)
                {
                    // A payload that cannot be read as an item becomes ProtocolException code 28,
                    // and the cause is dropped.
                    throw new ProtocolException(28);
                }

                parseEnvelopes(Arrays.asList(wrappedElement), callback);
                continue;
            }

            SessionElement el = new SessionElement(element);

            // Returning false stops only the loop at this depth; an enclosing call carries on with
            // its next item.
            Boolean continueResult = callback.invoke(el);
            if (Boolean.FALSE.equals(continueResult))
            {
                break;
            }
        }
    }


    /**
     * Returns every non-null element of the message in depth-first order, with nested elements
     * ahead of the list that held them.
     */
    public List<Packet> parse (byte[] messageBytes)
    {
        ItemList list = Serialization.deserialize(messageBytes, new ItemListCodec());
        return collectElements(list);
    }


    @SneakyThrows
    public SessionState parseState (ServerClockTime clockTime, byte[] messageBytes)
    {
        ItemList dataEls = Serialization.deserialize(messageBytes, new ItemListCodec());

        // Holders let the anonymous callback publish its results, since it may only capture
        // effectively final locals.
        final Holder<RawPayload> certificate = new Holder<RawPayload>();
        final Holder<ExtendedRecord> sessionKey = new Holder<ExtendedRecord>();

        parseEnvelopes(
            dataEls.getEnvelopes(),
            new Function<SessionElement, Boolean, RuntimeException> ()
            {
                @Override
                public Boolean invoke (SessionElement el)
                {
                    // If several RawPayload or ExtendedRecord elements appear, the last one seen
                    // wins.
                    if (el.getElement() instanceof RawPayload)
                    {
                        certificate.value = (RawPayload)el.getElement();
                    }

                    if (el.getElement() instanceof ExtendedRecord)
                    {
                        sessionKey.value = (ExtendedRecord)el.getElement();
                    }

                    return true;
                }
            });

        // Both a certificate and a record are required; if either is missing, ProtocolException
        // code 0 is thrown.
        if ((certificate.value == null) || (sessionKey.value == null))
        {
            throw new ProtocolException(0);
        }

        // A record whose getCount() is 0 gives a non-extended state, while a count of 2, for
        // example, marks the state extended.
        boolean extended = sessionKey.value.getCount() > 0;

        // States built here are always marked secure.
        return new SessionState(
            clockTime,
            sessionKey.value,
            true,
            certificate.value,
            extended);
    }

}
