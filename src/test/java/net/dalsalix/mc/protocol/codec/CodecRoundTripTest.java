package net.dalsalix.mc.protocol.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;

import org.junit.Test;

import net.dalsalix.mc.m.message.ItemList;
import net.dalsalix.mc.m.message.MessageType;
import net.dalsalix.mc.m.message.Packet;
import net.dalsalix.mc.m.message.RawPayload;
import net.dalsalix.mc.m.message.TaggedItem;
import net.dalsalix.mc.m.message.TypeSixEntity;
import net.dalsalix.mc.m.message.TypedPayload;
import net.dalsalix.mc.m.session.MessageParser;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.protocol.KeyResolver;
import net.dalsalix.mc.protocol.ProtocolException;

public class CodecRoundTripTest {

    // Two parts (block + 4 bytes), a block, 4 bytes: the layout SymmetricKeyCodec reads back.
    static final byte[] KEY_REF = {1, 0, (byte) 0xAA, 1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 1, 0, (byte) 0xBB, 9, 10, 11, 12};

    @Test
    public void itemListRoundTripKeepsTypesTagsAndMoreThan127Items() throws Exception {
        List<TaggedItem> items = new ArrayList<>();
        for (int i = 0; i < 130; i++)
            items.add(new TaggedItem(MessageType.values()[i % 13], i % 2 == 0 ? i % 100 : null, new byte[] {(byte) i}));

        byte[] bytes = Serialization.serialize(new ItemListCodec(), new ItemList(items));
        List<TaggedItem> back = Serialization.deserialize(bytes, new ItemListCodec()).getEnvelopes();

        assertEquals(130, back.size());
        for (int i = 0; i < 130; i++) {
            assertEquals(items.get(i).getType(), back.get(i).getType());
            assertEquals(items.get(i).getId(), back.get(i).getId());
            assertArrayEquals(items.get(i).getContent(), back.get(i).getContent());
        }
    }

    @Test
    public void cryptContainerRoundTripsWithItsKeyAndRejectsATamperedBody() throws Exception {
        SymmetricKey key = new Gson().fromJson("{keyRef:" + Arrays.toString(KEY_REF)
                + ",key:[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16],cipherAlgorithm:Aes,hashAlgorithm:Cmac8}", SymmetricKey.class);
        KeyResolver resolver = ref -> Arrays.equals(ref, KEY_REF) ? key : null;
        byte[] nonceItem = Serialization.serializeEntry(new TaggedItem(MessageType.SessionNonce, new byte[] {1, 2, 0, 7, 8}));
        byte[] container = Serialization.serialize(new SymmetricKeyCodec(resolver, 7),
                new KeyContainer(true, true, KEY_REF, nonceItem, null));

        List<Packet> parsed = new MessageParser(resolver, 7).parse(message(container));
        assertArrayEquals(new byte[] {7, 8}, ((RawPayload) parsed.get(0)).getData());

        // Without the key the container stays opaque.
        Packet opaque = new MessageParser(ref -> null, 7).parse(message(container)).get(0);
        assertArrayEquals(container, ((TypedPayload) opaque).getPayload());

        container[container.length - 11] ^= 1; // last body byte, just before the 8-byte CMAC block
        try {
            new MessageParser(resolver, 7).parse(message(container));
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ProtocolException);
            assertEquals("Signature invalid.", e.getMessage());
        }
    }

    @Test
    public void commandEntityWritesTheCountOnlyWhenItIsNotOne() throws Exception {
        assertArrayEquals(new byte[] {2}, entityPayload(new TypeSixEntity(new byte[] {9}, 2, 1)));
        assertArrayEquals(new byte[] {0x12, 3}, entityPayload(new TypeSixEntity(new byte[] {9}, 2, 3)));
    }

    private static byte[] entityPayload(TypeSixEntity entity) throws Exception {
        PacketReader r = new PacketReader(new ByteArrayInputStream(Serialization.serialize(new EntityCodec(60), entity)));
        assertEquals(1, r.readCount());          // version
        assertEquals(3, r.readByteValue());      // key ref + payload
        assertEquals(6, r.readCount());          // entity type
        assertArrayEquals(new byte[] {9}, r.readShortBytes());
        return r.readShortBytes();
    }

    static byte[] message(byte[]... cryptContainers) throws ProtocolException {
        List<TaggedItem> items = new ArrayList<>();
        for (byte[] c : cryptContainers)
            items.add(new TaggedItem(MessageType.CryptContainer, c));
        return Serialization.serialize(new ItemListCodec(), new ItemList(items));
    }
}
