package net.dalsalix.mc.m.message;

/**
 * Data with the position of its nonce and its signature; the flag tells an authorized packet from
 * an unauthorized one.
 */
public class BasePacket extends Packet
{
    private final boolean authorized;
    private final byte[] data;
    private final int nonceOffset;
    private final int nonceLength;
    private final byte[] signature;

    public BasePacket (boolean authorized, byte[] data, int nonceOffset, int nonceLength, byte[] signature)
    {
        this.authorized = authorized;
        this.data = data;
        this.nonceOffset = nonceOffset;
        this.nonceLength = nonceLength;
        this.signature = signature;
    }
}
