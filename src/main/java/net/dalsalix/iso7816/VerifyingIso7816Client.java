/*
 * Extends Iso7816Client with an optional probe at connect time. When the probe is answered with 90
 * 00, each later exchange resends an empty frame for as long as the card answers with exactly
 * firstCheckBytes.
 */
package net.dalsalix.iso7816;

import java.io.IOException;
import java.util.Arrays;

public class VerifyingIso7816Client extends Iso7816Client
{
    private static final byte[] probePayload = new byte[0];

    private static final byte[] retryPayload = new byte[0];

    public VerifyingIso7816Client(TimedTransceiver transceiver, boolean checkEnabled)
    {
        super(transceiver);
        this.checkEnabled = checkEnabled;
    }

    @Override
    public void connect() throws IOException
    {
        super.connect();
        // The probe uses super.transceive, which bypasses the retry loop. A response shorter than
        // two bytes raises an index exception, which the RuntimeException branch handles by
        // disconnecting and rethrowing.
        try {
            if (checkEnabled) {
                // The check succeeds if the probe is answered with status word 90 00.
                byte[] response = super.transceive(probePayload);
                verified = response[0] == (byte)0x90 && response[1] == 0x00;
            } else {
                verified = false;
            }
        } catch (IOException e) {
            super.disconnect();
            throw e;
        } catch (RuntimeException e) {
            super.disconnect();
            throw e;
        }
    }

    @Override
    protected byte[] transceive(byte[] data) throws IOException
    {
        byte[] result;
        result = super.transceive(data);
        // verified stays null until connect has run, so connect must come before any command.
        if (verified) {
            // Keep polling while the card answers with the check bytes.
            while (Arrays.equals(result, Iso7816Constants.firstCheckBytes)) {
                result = super.transceive(retryPayload);
            }
        }

        return result;
    }

    public Boolean verified = null;
    public final boolean checkEnabled;
}
