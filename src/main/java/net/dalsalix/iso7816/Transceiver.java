package net.dalsalix.iso7816;

import java.io.IOException;

public interface Transceiver
{
    /**
     * Connects to the tag.
     */
    void connect() throws IOException;

    byte[] transceive(byte[] data) throws IOException;

    /**
     * Disconnects from the tag.
     */
    void disconnect();
}
