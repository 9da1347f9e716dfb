package net.dalsalix.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LittleEndianCodecTest {

    @Test
    public void lowByteComesFirstAndValuesAreUnsigned() {
        assertArrayEquals(new byte[] {0x34, 0x12}, LittleEndianCodec.encodeUint16(0x1234));
        assertEquals(0xFFFE, LittleEndianCodec.decodeUint16(new byte[] {(byte) 0xFE, (byte) 0xFF}));
        assertEquals(0xFFFFFFFFL, LittleEndianCodec.decodeUint32(new byte[] {-1, -1, -1, -1}));

        long millis = 0x0123456789ABL;
        byte[] encoded = LittleEndianCodec.encodeUint48(millis);
        assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0x89, 0x67, 0x45, 0x23, 0x01}, encoded);
        assertEquals(millis, LittleEndianCodec.decodeUint48(encoded));
    }
}
