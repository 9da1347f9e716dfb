/*
 * Wraps a TimedTransceiver so callers always send ISO 7816 APDUs, and translates to and from a
 * native frame format when the underlying link needs it. connect opens the link and sends one
 * empty frame. The length of that answer sets a flag, and every later transceive reads the flag to
 * choose between pass-through and translation. Timeout and disconnect calls are forwarded
 * unchanged, and describe adds a prefix to the inner description.
 */
package net.dalsalix.desfire;

import java.io.IOException;
import java.util.Arrays;

import net.dalsalix.iso7816.CommandApdu;
import net.dalsalix.iso7816.TimedTransceiver;

public class DesfireIsoAdapter
{
    public static TimedTransceiver wrap(final TimedTransceiver transceiver)
    {
        return new TimedTransceiver() {
            // Stays null until the probe in connect gets an answer. True means frames pass
            // unchanged; false means they are translated both ways.
            private Boolean nativeSupported;

            // Turns an ISO APDU into a native frame made of the INS byte followed by the data, so
            // 90 60 00 00 00 becomes 60. Parse errors and any CLA other than 0x90 surface as
            // IOException.
            private byte[] unwrapResponse(byte[] response) throws IOException
            {
                CommandApdu apdu;
                try {
                    apdu = CommandApdu.parse(response);
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                if (apdu.getCla() != 0x90) {
                    throw new IOException();
                }
                byte[] data = apdu.getData() != null ? apdu.getData() : new byte[0];
                return ByteArrays.concat(new byte[] { (byte)apdu.getIns() }, data);
            }

            // Moves the first byte of a native frame to the end, after 0x91, so AF 01 02 becomes
            // 01 02 91 AF and the result ends in a two-byte status word. An empty frame throws.
            private byte[] wrapCommand(byte[] command) throws IOException
            {
                if (command.length < 1) {
                    throw new IOException();
                }
                return ByteArrays.concat(
                    Arrays.copyOfRange(command, 1, command.length),
                    new byte[] { (byte)0x91, command[0] });
            }

            @Override
            public void connect() throws IOException
            {
                transceiver.connect();
                // An answer of two or more bytes selects pass-through, and a shorter one selects
                // translation. If the probe throws, the flag stays null and every later transceive
                // fails with IOException.
                try {
                    // We abuse the first transceive to determine if the iso wrapper is supported.
                    byte[] response = transceiver.transceive(EMPTY);
                    // iso wrapper returns at least the status word (2 bytes).
                    nativeSupported = response.length >= 2;
                } catch (IOException e) {
                    // Nothing to do.
                }
            }

            @Override
            public void setTimeout(int msecTimeout)
            {
                transceiver.setTimeout(msecTimeout);
            }

            @Override
            public byte[] transceive(byte[] command) throws IOException
            {
                if (nativeSupported == null) {
                    throw new IOException();
                }
                // Unwrap the ISO-wrapped command into a native command.
                if (!nativeSupported) {
                    command = unwrapResponse(command);
                }
                // Send transformed command and get back response.
                byte[] response = transceiver.transceive(command);
                // Wrap the native response into an ISO response.
                if (!nativeSupported) {
                    response = wrapCommand(response);
                }
                return response;
            }

            @Override
            public void disconnect()
            {
                transceiver.disconnect();
            }

            @Override
            public String describe()
            {
                return "translateDesfireToIso->" + transceiver.describe();
            }
        };
    }

    public static void setDefaultTimeout(TimedTransceiver transceiver)
    {
        // Applies a 500 ms timeout to the given transceiver.
        transceiver.setTimeout(500);
    }

    /**
     * Used as the probe frame in connect.
     */
    private static final byte[] EMPTY = new byte[0];
}
