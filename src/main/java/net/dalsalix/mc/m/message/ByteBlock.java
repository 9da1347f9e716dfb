/*
 * Pairs a byte array with a separate length that is never checked against the array; the
 * no-argument form leaves null and 0.
 */
package net.dalsalix.mc.m.message;

public class ByteBlock
{
    private byte[] bytes;

    private int length;


    public ByteBlock() {}

    public ByteBlock (byte[] bytes, int length)
    {
        this.bytes = bytes;
        this.length = length;
    }


    public byte[] getBytes()
    {
        return bytes;
    }


    public int getLength()
    {
        return length;
    }

}
