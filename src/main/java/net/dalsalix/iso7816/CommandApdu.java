/*
 * Splits a raw command APDU into CLA, INS, P1, P2, data and expected length, following the short
 * and extended length encodings, and holds the fields in an immutable object. parse picks the case
 * from the total length and byte 4. Any shape whose lengths do not add up is rejected with
 * IllegalArgumentException.
 */
package net.dalsalix.iso7816;

import java.util.Arrays;

public class CommandApdu
{
    public int getCla() { return cla; }
    public int getIns() { return ins; }
    public int getP1() { return p1; }
    public int getP2() { return p2; }
    public byte[] getData() { return data; }

    /**
     * Byte 4 selects the form. Length 4 has no body, and length 5 carries only Le. A nonzero byte
     * 4 is a short Lc, and a zero byte 4 starts a two-byte extended length in bytes 5 and 6.
     */
    public static CommandApdu parse(byte[] apdu)
    {
        if (apdu.length < 4) {
            throw new IllegalArgumentException("APDU too short.");
        }
        int cla = apdu[0] & 0xff;
        int ins = apdu[1] & 0xff;
        int p1 = apdu[2] & 0xff;
        int p2 = apdu[3] & 0xff;

        if (apdu.length == 4) {
            return new CommandApdu(cla, ins, p1, p2, 0, null, 0);
        } else if (apdu.length == 5) {
            int le = apdu[4] & 0xff;
            // An Le byte of 0 encodes 256, so 00 B0 00 00 00 yields le 256, while a final byte of
            // 0F yields 15.
            if (le == 0) {
                le = 256;
            }
            return new CommandApdu(cla, ins, p1, p2, 0, null, le);
        } else if (apdu[4] != 0) {
            int lc = apdu[4] & 0xff;
            if (lc > apdu.length - 5) {
                throw new IllegalArgumentException("APDU has invalid format.");
            }
            byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc);
            // Take 90 5A 00 00 03 01 02 03 00: lc is 3 and data is 01 02 03. The total length 9
            // equals 6 + lc, so the last byte is Le, and its 0 becomes 256.
            if (apdu.length == 5 + lc) {
                return new CommandApdu(cla, ins, p1, p2, lc, data, 0);
            } else if (apdu.length == 6 + lc) {
                int le = apdu[5 + lc] & 0xff;
                if (le == 0) {
                    le = 256;
                }
                return new CommandApdu(cla, ins, p1, p2, lc, data, le);
            } else {
                throw new IllegalArgumentException("APDU has invalid format.");
            }
        } else {
            if (apdu.length < 7) {
                throw new IllegalArgumentException("APDU has invalid format.");
            }
            int lc = ((apdu[5] & 0xff) << 8) | (apdu[6] & 0xff);
            // With exactly seven bytes, the two-byte field is an extended Le with no data. A value
            // of 0 encodes 65536, and the value is passed in the le position.
            if (apdu.length == 7) {
                if (lc == 0) {
                    lc = 65536;
                }
                return new CommandApdu(cla, ins, p1, p2, 0, null, lc);
            } else if (lc == 0 || lc > apdu.length - 7) {
                throw new IllegalArgumentException("APDU has invalid format.");
            }
            final byte[] data = Arrays.copyOfRange(apdu, 7, 7 + lc);
            if (apdu.length == 7 + lc) {
                return new CommandApdu(cla, ins, p1, p2, lc, data, 0);
            } else if (apdu.length == 9 + lc) {
                int le = ((apdu[7 + lc] & 0xff) << 8) | (apdu[8 + lc] & 0xff);
                if (le == 0) {
                    le = 65536;
                }
                return new CommandApdu(cla, ins, p1, p2, lc, data, le);
            } else {
                throw new IllegalArgumentException("APDU has invalid format.");
            }
        }
    }

    /**
     * Stores the data reference as given; parse always passes a freshly copied range.
     */
    public CommandApdu(int cla, int ins, int p1, int p2, int lc, byte[] data, int le)
    {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.lc = lc;
        this.data = data;
        this.le = le;
    }

    private final int cla;
    private final int ins;
    private final int p1;
    private final int p2;
    private final int lc;
    private final byte[] data;
    private final int le;
}
