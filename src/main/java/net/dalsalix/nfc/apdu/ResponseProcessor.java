package net.dalsalix.nfc.apdu;

import java.util.Arrays;

import net.dalsalix.iso7816.CommandApdu;

/**
 * Serves one application on an emulated card. It stays inactive until a SELECT by DF name carries
 * exactly expectedData. Only after that are other commands passed to handleCommand.
 */
public class ResponseProcessor {
    private final byte[] expectedData;
    private boolean active;

    public ResponseProcessor(byte[] expectedData) {
        this.expectedData = expectedData;
    }

    /**
     * A callback for asynchronous responses to commands.
     */
    public interface ResponseCallback {

        /**
         * Send asynchronous response data.
         *
         * @param data The response bytes. Must be a whole APDU response (including SW)
         */
        public void onResponse(byte[] data);
    }

    /**
     * Handle a command APDU.
     *
     * @param cmdApduBytes The command APDU.
     * @param responseCallback A callback which must be called to deliver asynchronous response APDUs.
     * @return Returning null indicates that the response will be delivered asynchronously.
     */
    public byte[] process(byte[] cmdApduBytes, ResponseCallback responseCallback) {
        CommandApdu cmdApdu = CommandApdu.parse(cmdApduBytes);

        // Activation needs CLA 00, INS A4, P1 04 and P2 with low bits 00 (first or only
        // occurrence). A repeated matching select answers SW_OK again and calls onSelected again.
        if (cmdApdu.getCla() == 0x00 &&
            cmdApdu.getIns() == 0xA4 &&         // Select file.
            cmdApdu.getP1() == 0x04 &&          // Selection by Df name.
            (cmdApdu.getP2() & 0x03) == 0x00 &&
            Arrays.equals(cmdApdu.getData(), expectedData)) {

            active = true;
            onSelected(cmdApdu);
            return StatusWords.SW_OK;
        }

        // Before a matching select, every other command is answered with SW_FILE_NOT_FOUND.
        if (!active)
            return StatusWords.SW_FILE_NOT_FOUND;

        if (!handleCommand(cmdApdu, responseCallback))
            return StatusWords.SW_FUNCTION_NOT_SUPPORTED;

        // null tells the caller that the response will come later through responseCallback.
        return null;
    }

    protected boolean handleCommand(CommandApdu cmdApdu, ResponseCallback responseCallback) {
        return false;
    }

    protected void onSelected(CommandApdu cmdApdu) {
    }

    /**
     * Any reset needs a new matching select before commands are handled again. The reason code is
     * not used here.
     */
    public void reset(int reason) {
        active = false;
    }
}
