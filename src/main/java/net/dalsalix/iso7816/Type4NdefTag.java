/*
 * Reads and writes the NDEF message of a Type 4 tag through an Iso7816Client. The first connect
 * reads the capability container from file 0xE103, which gives the chunk sizes, the NDEF file id,
 * the maximum size and write access, and then reads the message into a cache. The NDEF file begins
 * with a two-byte big-endian length, followed by the message. selectFile tracks which application
 * and file are selected within one connection, so repeated operations skip redundant SELECTs.
 * close resets this tracking, so the next connection selects again.
 */
package net.dalsalix.iso7816;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A client wrapper for an NDEF Tag Type 4, that is, for ISO 7816-4 compatible tags that include
 * a NDEF file in the capabilities file.
 */
public class Type4NdefTag implements NdefTag
{
    /**
     * Connects once to load the capability data and the cached message, then disconnects. Later
     * connect calls skip initialization.
     */
    public static Type4NdefTag create(Iso7816Client client) throws IOException
    {
        Type4NdefTag tag = new Type4NdefTag(client);
        tag.connect();
        tag.close();
        return tag;
    }

    public Type4NdefTag(Iso7816Client client)
    {
        this.client = client;
        this.initialized = false;
        this.currentFileId = null;
        this.fileSelected = false;
    }

    /**
     * Starts with a supplied cached message. The capability data is still loaded on the first
     * connect.
     */
    public Type4NdefTag(Iso7816Client client, byte[] cachedMessage)
    {
        this.client = client;
        this.cachedMessage = cachedMessage;
        this.initialized = false;
    }

    /**
     * The first call in each connection selects the application with an empty name. After that,
     * the file is selected again only when the id changes.
     */
    private void selectFile(int fileId) throws IOException
    {
        if (!fileSelected) {
            // Select the application once per connection.
            client.selectApplication(Type4NdefTag.emptyPayload);
            currentFileId = null;
            fileSelected = true;
        }
        if (currentFileId == null || currentFileId != fileId) {
            client.selectDefault(fileId);
            currentFileId = fileId;
        }
    }

    /**
     * Needs at least 15 bytes: a length of at least 15 at 0-1, version 0x20 at 2, max read at 3-4
     * and max write at 5-6. Then comes a TLV with tag 04 and length 06 holding the file id, the
     * max size, a read-access byte that must be 0, and the write-access byte. For example, 00 0F
     * 20 00 3B 00 34 04 06 E1 04 00 FF 00 00 gives max read 59, max write 52, file E104, max size
     * 255, and writable.
     */
    private void parseCapabilityContainer(byte[] capabilityContainerFileContent) throws IOException
    {
        if (capabilityContainerFileContent.length < 15) {
            throw new IOException("Invalid CC length.");
        }

        int cclen = ((capabilityContainerFileContent[0] & 0xff) << 8)
            | (capabilityContainerFileContent[1] & 0xff);
        if (cclen < 0xf) {
            throw new IOException("Invalid CLEN.");
        }

        if (capabilityContainerFileContent[2] != 0x20) {
            throw new IOException("Invalid CC version.");
        }

        this.maxReadSize = ((capabilityContainerFileContent[3] & 0xff) << 8)
            | (capabilityContainerFileContent[4] & 0xff);
        this.maxWriteSize = ((capabilityContainerFileContent[5] & 0xff) << 8)
            | (capabilityContainerFileContent[6] & 0xff);

        // We are looking for the NDEF File Control TLV
        if (capabilityContainerFileContent[7] != 0x04) {
            throw new IOException("NDEF File Control TLV not found.");
        }
        if (capabilityContainerFileContent[8] != 0x06) {
            throw new IOException("NDEF File Control TLV has invalid value length.");
        }

        this.ndefFileId = ((capabilityContainerFileContent[9] & 0xff) << 8)
            | (capabilityContainerFileContent[10] & 0xff);

        this.maxNdefSize = ((capabilityContainerFileContent[11] & 0xff) << 8)
            | (capabilityContainerFileContent[12] & 0xff);

        if (capabilityContainerFileContent[13] != 0x00) {
            throw new IOException("NDEF file not readable.");
        }

        this.writable = capabilityContainerFileContent[14] == 0x00;
    }

    private void readCapabilityContainer() throws IOException
    {
        selectFile(0xe103);
        parseCapabilityContainer(client.readBinary(0, 15));
    }

    @Override
    public void connect() throws IOException
    {
        client.connect();
        // initialized is set only after both reads succeed. Any IOException closes the connection,
        // which resets the selection state, before the exception is rethrown.
        try {
            if (!initialized) {
                readCapabilityContainer();
                readMessage();
                initialized = true;
            }
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    @Override
    public void writeMessage(byte[] message) throws IOException
    {
        if (message == null) {
            throw new IllegalArgumentException();
        }
        // Before the first successful connect, writable is still false, so writing throws here.
        if (!writable) {
            throw new IOException("Tag not writeable.");
        }

        int maxSize = maxNdefSize;
        final int lenlen = 2;
        final int hdrlen = lenlen;

        // The file also holds the two-byte length. With maxNdefSize 255, a 253-byte message fits
        // and a 254-byte message throws.
        int neededSize = hdrlen + message.length;
        if (neededSize > maxSize) {
            throw new IOException("NDEF message too big.");
        }

        selectFile(ndefFileId);

        // 1. Update NLEN = 0
        // 2. Write the data
        // 3. Update NLEN to new length

        // We update the NLEN to 0.
        client.updateBinary(new byte[2], 0, 2, 0);

        // The message is written from offset 2, after the length field, in chunks of at most
        // maxWriteSize. The real length is written only afterwards, so a write interrupted
        // part-way leaves length 0, which readMessage returns as an empty message. An empty
        // message leaves just the zeroed length, and the cache is not updated by writing.
        if (message.length > 0) {
            client.writeChunked(message, 0, message.length, 2, maxWriteSize);

            client.updateBinary(HexUtils.shortToBytes(message.length), 0, 2, 0);
        }
    }

    @Override
    public void close()
    {
        // Clearing the selection state makes the next connection reselect the application and the
        // file.
        currentFileId = null;
        fileSelected = false;
        client.disconnect();
    }

    @Override
    public byte[] getCachedMessage()
    {
        return cachedMessage;
    }

    @Override
    public byte[] readMessage() throws IOException
    {
        selectFile(ndefFileId);

        // A stored length of 0 skips the loop and caches an empty array.
        byte[] lenb = client.readBinary(0, 2);
        int ndefLength = ((lenb[0] & 0xff) << 8) | (lenb[1] & 0xff);

        // Read the data (message)
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(ndefLength);
        // Each read asks for at most maxReadSize bytes, starting at offset 2. A length of 300 with
        // maxReadSize 59 reads five blocks of 59 and then 5. A block that is empty or longer than
        // requested throws, so the loop cannot spin or overrun.
        while (buffer.size() < ndefLength) {
            int currentReadSize = Math.min(maxReadSize, ndefLength - buffer.size());
            byte[] block = client.readBinary(2 + buffer.size(), currentReadSize);
            if (block == null || block.length <= 0 || block.length > currentReadSize) {
                throw new IOException("Couldn't read from NDEF file.");
            }
            buffer.write(block);
        }

        cachedMessage = buffer.toByteArray();
        return cachedMessage;
    }

    @Override
    public String describe()
    {
        return "Type4NdefTagClient(" + client.describe() + ")";
    }

    @Override
    public int getMaxMessageSize()
    {
        // Subtracts the two-byte length field, with a floor of zero: 255 gives 253, and 2 or less
        // gives 0.
        return maxNdefSize <= 2 ? 0 : maxNdefSize - 2;
    }

    @Override
    public void deselect() throws IOException
    {
        client.deselect();
    }

    private final Iso7816Client client;
    private byte[] cachedMessage;

    // Initialization dependent
    private boolean initialized;
    /**
     * Null when no file has been selected in the current connection.
     */
    private Integer currentFileId;
    private boolean fileSelected;

    private int maxReadSize;
    private int maxWriteSize;
    private int ndefFileId;
    private int maxNdefSize;
    private boolean writable;

    private static final byte[] emptyPayload = new byte[0];
}
