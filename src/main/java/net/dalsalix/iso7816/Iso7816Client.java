/*
 * Builds ISO 7816-4 SELECT, READ BINARY and UPDATE BINARY command APDUs byte by byte. Each command
 * goes through the protected transceive hook, and every answer must end in status 90 00. Every
 * command, deselect included, passes through that hook, so a subclass can override it to change
 * how exchanges are carried out. writeChunked splits long writes into successive updateBinary
 * calls and advances the file offset by the count each call returns.
 */
package net.dalsalix.iso7816;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A generic ISO 7816-4 compatible client.
 */
public class Iso7816Client implements Deselectable
{
    public Iso7816Client(Transceiver transceiver)
    {
        this.ready = true;
        this.transceiver = transceiver;
    }

    /**
     * Sends 00 A4 P1 00 Lc name. P1 is 4 for selectApplication and 2 for selectDefault, so an
     * empty name gives 00 A4 04 00 00.
     */
    private void select(byte[] df_name, boolean allowAlternateDf) throws IOException
    {
        ensureAlive();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0x00);
        buffer.write(0xa4); // SELECT FILE
        buffer.write(allowAlternateDf ? 4 : 2);
        buffer.write(0);
        buffer.write((byte)df_name.length);
        buffer.write(df_name);
        byte[] response = transceive(buffer.toByteArray());
        checkStatus(response);
    }

    /**
     * Checks only the last two bytes. Anything other than 90 00 throws with the hex status in the
     * message, for example Error 6a82.
     */
    private void checkStatus(byte[] response) throws IOException
    {
        if (response.length < 2) {
            throw new IOException(
                "Error, response too short.");
        }
        byte status1 = response[response.length - 2];
        byte status2 = response[response.length - 1];
        if (status1 != (byte)0x90 || status2 != 0x00) {
            throw new IOException(
                "Error " + HexUtils.formatHex(new byte[] { status1, status2 }));
        }
    }

    private void ensureAlive()
    {
        if (!ready) {
            throw new IllegalStateException();
        }
    }

    /**
     * The file offset is split across P1 and P2. The data length must be 1 to 255 so that it fits
     * the single Lc byte. The method returns dataSize so that writeChunked can advance.
     */
    public int updateBinary(byte[] data, int dataOffset, int dataSize, int offset) throws IOException
    {
        ensureAlive();
        if (offset > 32767) {
            throw new IllegalArgumentException();
        }
        if (dataSize > 255) {
            throw new IllegalArgumentException();
        }
        if (dataSize == 0) {
            throw new IllegalArgumentException();
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0x00);
        buffer.write(0xd6);
        buffer.write(offset >> 8);
        buffer.write(offset & 0xff);
        buffer.write((byte)dataSize);
        buffer.write(data, dataOffset, dataSize);
        byte[] response = transceive(buffer.toByteArray());
        checkStatus(response);
        return dataSize;
    }

    public int writeChunked(
        byte[] data, int dataOffset, int dataSize, int offset, int maxChunkSize) throws IOException
    {
        // A chunk size of zero or less would never advance the loop, so it is rejected first.
        if (maxChunkSize <= 0) {
            throw new IOException();
        }
        int bytesWritten = 0;
        // 300 bytes with maxChunkSize 128 go out as 128, 128 and 44 bytes, at offset, offset + 128
        // and offset + 256. A dataSize of 0 sends nothing and returns 0.
        while (bytesWritten < dataSize) {
            int bytesLeft = dataSize - bytesWritten;
            int currentWriteLength = Math.min(bytesLeft, maxChunkSize);
            bytesWritten += updateBinary(
                data, dataOffset + bytesWritten, currentWriteLength, offset + bytesWritten);
        }
        return bytesWritten;
    }

    public void connect() throws IOException
    {
        transceiver.connect();
    }

    /**
     * The argument is sent as a two-byte big-endian identifier, so 0xE103 becomes E1 03.
     */
    public void selectDefault(int offset) throws IOException
    {
        byte[] df_name = new byte[] { (byte)(offset >> 8), (byte)offset };
        select(df_name, false);
    }

    /**
     * The Le byte is the low 8 bits of readLength, so 0 is sent as 00. The returned array is the
     * response body without the status word.
     */
    public byte[] readBinary(int offset, int readLength) throws IOException
    {
        ensureAlive();
        if (offset > 32767 || offset < 0) {
            throw new IllegalArgumentException();
        }
        if (readLength > 255) {
            throw new IllegalArgumentException();
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0x00);
        buffer.write(0xb0);
        buffer.write((offset >> 8) & 0xff);
        buffer.write(offset & 0xff);
        buffer.write((byte)readLength);
        byte[] response = transceive(buffer.toByteArray());
        checkStatus(response);
        return Arrays.copyOfRange(response, 0, response.length - 2);
    }

    /**
     * Every command goes through this method, and VerifyingIso7816Client overrides it.
     */
    protected byte[] transceive(byte[] data) throws IOException
    {
        return transceiver.transceive(data);
    }

    public void disconnect()
    {
        transceiver.disconnect();
    }

    public void selectApplication(byte[] applicationName) throws IOException
    {
        select(applicationName, true);
    }

    public String describe()
    {
        // Uses the transceiver's describe when it is a TimedTransceiver, and its toString
        // otherwise.
        return "Iso7816Client("
            + (transceiver instanceof TimedTransceiver
                ? ((TimedTransceiver)transceiver).describe()
                : transceiver.toString())
            + ")";
    }

    private final boolean ready;
    private final Transceiver transceiver;

    @Override
    public void deselect() throws IOException
    {
        // Sends only the four-byte header 74 D0 00 00, with no body or Le. Unlike the other
        // commands, it skips ensureAlive.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0x74); // CLA
        buffer.write(0xd0); // INS
        buffer.write(0x00); // P1
        buffer.write(0x00); // P2
        byte[] response = transceive(buffer.toByteArray());
        checkStatus(response);
    }
}
