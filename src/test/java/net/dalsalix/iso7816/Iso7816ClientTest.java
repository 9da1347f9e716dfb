package net.dalsalix.iso7816;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;

public class Iso7816ClientTest {

    /** Answers each command with the next queued response and records the commands. */
    private static class QueuedCard implements Transceiver {
        final Deque<byte[]> responses = new ArrayDeque<>();
        final List<byte[]> commands = new ArrayList<>();

        QueuedCard(byte[]... responses) {
            this.responses.addAll(Arrays.asList(responses));
        }

        @Override public void connect() {}
        @Override public void disconnect() {}

        @Override
        public byte[] transceive(byte[] data) {
            commands.add(data);
            return responses.removeFirst();
        }
    }

    @Test
    public void readBinaryStripsTheOkStatusWord() throws IOException {
        QueuedCard card = new QueuedCard(new byte[] {0x0A, 0x0B, (byte) 0x90, 0x00});
        byte[] data = new Iso7816Client(card).readBinary(0x0102, 2);

        assertArrayEquals(new byte[] {0x0A, 0x0B}, data);
        assertArrayEquals(new byte[] {0x00, (byte) 0xB0, 0x01, 0x02, 0x02}, card.commands.get(0));
    }

    @Test
    public void anErrorStatusOrAShortResponseFailsNamingTheStatus() {
        byte[][] responses = {{0x6A, (byte) 0x82}, {(byte) 0x90}, {0x01, (byte) 0x90, 0x01}};
        String[] messages = {"Error 6a82", "Error, response too short.", "Error 9001"};
        for (int i = 0; i < responses.length; i++) {
            try {
                new Iso7816Client(new QueuedCard(responses[i])).selectApplication(new byte[] {1, 2});
                fail("accepted " + Arrays.toString(responses[i]));
            } catch (IOException expected) {
                assertEquals(messages[i], expected.getMessage());
            }
        }
    }

    @Test
    public void aType4TagSelectsItsApplicationAgainAfterAConnectThatFailedMidRead() {
        byte[] ok = {(byte) 0x90, 0x00};
        byte[] error = {0x6A, (byte) 0x82};
        byte[] capabilities = {0x00, 0x0F, 0x20, 0x00, 0x3B, 0x00, 0x34, 0x04, 0x06, (byte) 0xE1, 0x04, 0x00, (byte) 0xFF, 0x00, 0x00, (byte) 0x90, 0x00};
        QueuedCard card = new QueuedCard(ok, ok, capabilities, ok, error, ok, error);
        Type4NdefTag tag = new Type4NdefTag(new Iso7816Client(card));
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                tag.connect();
                fail("connected");
            } catch (IOException expected) {
            }
        }

        assertEquals(0x04, card.commands.get(5)[2]);
    }

    @Test
    public void writeChunkedSplitsAtTheChunkSizeAndAdvancesTheOffset() throws IOException {
        byte[] ok = {(byte) 0x90, 0x00};
        QueuedCard card = new QueuedCard(ok, ok, ok);
        byte[] data = new byte[] {1, 2, 3, 4, 5};

        assertEquals(5, new Iso7816Client(card).writeChunked(data, 0, 5, 2, 2));
        assertEquals(3, card.commands.size());
        assertArrayEquals(new byte[] {0x00, (byte) 0xD6, 0x00, 0x06, 0x01, 5}, card.commands.get(2));
    }

    @Test
    public void selectDefaultSelectsTheGivenFileId() throws IOException {
        QueuedCard card = new QueuedCard(new byte[] {(byte) 0x90, 0x00});
        new Iso7816Client(card).selectDefault(0xE103);

        assertArrayEquals(new byte[] {0x00, (byte) 0xA4, 0x02, 0x00, 0x02, (byte) 0xE1, 0x03}, card.commands.get(0));
    }
}
