/*
 * Byte helpers. copyBytes copies count bytes one at a time, and concat returns a new array holding
 * first followed by second.
 */
package net.dalsalix.desfire;

public class ByteArrays {
    public static void copyBytes(byte[] src, int srcOfs, int count, byte[] dst, int dstOfs)
    {
        for (int i = 0; i < count; i++) {
            dst[dstOfs + i] = src[srcOfs + i];
        }
    }

    public static byte[] concat(byte[] first, byte[] second)
    {
        byte[] ret = new byte[first.length + second.length];
        copyBytes(first, 0, first.length, ret, 0);
        copyBytes(second, 0, second.length, ret, first.length);
        return ret;
    }
}
