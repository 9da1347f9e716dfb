/*
 * Wraps a byte array as given; MessageParser.parseState takes such an element as the certificate.
 */
package net.dalsalix.mc.m.message;

/**
  * A binary block of data.
  */
public class RawPayload extends Packet
{
    private final byte[] data;



    public RawPayload (byte[] data)
    {
        this.data = data;
    }



    public byte[] getData()
    {
        return data;
    }
}
