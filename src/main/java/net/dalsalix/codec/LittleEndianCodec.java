package net.dalsalix.codec;

/**
 * Codec for little-endian unsigned integers.
 */
public class LittleEndianCodec {
    /**
     * Decode a uint16 from a byte array.
     * 
     * @param data Data to be decoded.
     * @return Decoded value.
     */
    public static int decodeUint16(byte[] data) {
        // A 2-byte value is at most 65535 and fits an int without loss.
        return (int) decodeLittleEndian(data, 2);
    }
    
    /**
     * Decode a uint32 from a byte array.
     * 
     * @param data Data to be decoded.
     * @return Decoded value.
     */
    public static long decodeUint32(byte[] data) {
        return decodeLittleEndian(data, 4);
    }

    /**
     * Decode a uint48 from a byte array.
     *
     * @param data Data to be decoded.
     * @return Decoded value.
     */
    public static long decodeUint48(byte[] data) {
        return decodeLittleEndian(data, 6);
    }

    /**
     * Decode a little endian uint from a byte array.
     *
     * @param data Data to be decoded.
     * @param length Expected int length in bytes.
     * @return Decoded value.
     */
    private static long decodeLittleEndian(byte[] data, int length) {
        // Length must match exactly. Shorter or longer input throws.
        if (data.length != length)
            throw new IllegalArgumentException();

        long val = 0;
        // Reads from the last, most significant byte down. Example: {0x34, 0x12} gives 0x1234.
        for (int i = length - 1; i >= 0; i--) {
            val <<= 8;
            // Masking stops negative bytes from sign-extending into the higher bits.
            val |= (0x000000FF & ((int)data[i]));
        }
        return val;
    }

    /**
     * Encode a uint16 to a byte array.
     *
     * @param integer Value to be encoded
     * @return Encoded data
     */
    public static byte[] encodeUint16(int integer) {
        return encodeLittleEndian(integer, 2);
    }

    /**
     * Encode a uint48 to a byte array.
     *
     * @param integer Value to be encoded
     * @return Encoded data
     */
    public static byte[] encodeUint48(long integer) {
        return encodeLittleEndian(integer, 6);
    }

    /**
     * Encode a little endian uint to a byte array.
     *
     * @param uint A unsigned int value
     * @param length Length of the output byte array.
     * @return Encoded data
     */
    private static byte[] encodeLittleEndian(long uint, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (uint & 0x00000000000000FF);
            // The unsigned shift lets negative input keep its high bits, so it always fails the
            // check below.
            uint >>>= 8;
        }

        // Leftover bits mean the value does not fit. Example: 0x10000 as uint16 throws.
        if (uint != 0)
            throw new RuntimeException();
        return out;
    }
}
