package net.dalsalix.iso7816;

import java.io.IOException;

public interface NdefTagOperations
{
    /**
     * Connects to the NDEF tag.
     *
     * @throws IOException
     */
    void connect() throws IOException;

    void writeMessage(byte[] data) throws IOException;

    /**
     * Disconnects from the tag.
     */
    void close();

    byte[] getCachedMessage();

    /**
     * Reads the NDEF message from the tag and updates the cached message.
     *
     * @throws IOException
     */
    byte[] readMessage() throws IOException;

    /**
     * Should return a human-readable description of the tag.
     */
    String describe();

    /**
     * Returns the maximum size of an NDEF message that this tag can hold. The returned number
     * should represent the raw NDEF file size but not include the NDEF file length field.
     */
    int getMaxMessageSize();
}
