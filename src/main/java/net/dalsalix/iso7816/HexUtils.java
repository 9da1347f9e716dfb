/*
 * Static byte helpers for the ISO 7816 classes: hex formatting, element-wise copying, XOR,
 * big-endian 16-bit encoding and concatenation.
 */
package net.dalsalix.iso7816;

import java.util.Formatter;

public class HexUtils {
    /**
     * Produces two lowercase digits per byte. Formatter prints a negative byte such as -112 as 90,
     * not as a sign-extended value.
     */
    public static String formatHex(byte[] data)
    {
        StringBuilder stringBuilder = new StringBuilder((int)(2 * data.length));
        Formatter formatter = new Formatter(stringBuilder);

        for (byte b : data) {
            formatter.format("%02x", b);
        }

        formatter.close();
        return stringBuilder.toString();
    }

    /**
     * The two copyBytes overloads differ only in whether count comes before or after the
     * destination. Both copy forward one byte at a time and rely on the array bounds checks.
     */
    public static void copyBytes(byte[] src, int srcOfs, int count, byte[] dst, int dstOfs)
    {
        for (int i = 0; i < count; i++) {
            dst[dstOfs + i] = src[srcOfs + i];
        }
    }

    public static void copyBytes(byte[] src, int srcOfs, byte[] dst, int dstOfs, int count)
    {
        for (int i = 0; i < count; i++) {
            dst[dstOfs + i] = src[srcOfs + i];
        }
    }

    /**
     * Both arrays must have the same length, or IllegalArgumentException is thrown. The result is
     * written into dst.
     */
    public static void xorInPlace(byte[] dst, byte[] right)
    {
        int len = dst.length;
        if (len != right.length) {
            throw new IllegalArgumentException();
        }

        for (int i = 0; i < len; i++) {
            dst[i] ^= right[i];
        }
    }

    /**
     * Keeps only the low 16 bits, high byte first. 0x1234 gives 12 34, and 0x12345 gives 23 45.
     */
    public static byte[] shortToBytes(int theShort)
    {
        byte[] ret = new byte[2];
        ret[0] = (byte)((theShort >> 8) & 0xff);
        ret[1] = (byte)(theShort & 0xff);
        return ret;
    }

    /**
     * The first pass sums the lengths so the result is allocated once. The second pass copies each
     * array at a running offset.
     */
    public static byte[] concat(byte[]... literals)
    {
        int totalLength = 0;
        for (byte[] lit : literals) {
            totalLength += lit.length;
        }

        byte[] result = new byte[totalLength];
        int outOfs = 0;
        for (byte[] lit : literals) {
            copyBytes(lit, 0, result, outOfs, lit.length);
            outOfs += lit.length;
        }
        return result;
    }

    /**
     * Uppercase counterpart of formatHex, looking up each nibble in HEX_DIGITS.
     */
    public static String toHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
}
