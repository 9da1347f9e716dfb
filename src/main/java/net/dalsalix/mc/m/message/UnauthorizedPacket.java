/*
 * A packet built through BasePacket with false as the first argument, unlike AuthorizedPacket.
 */
package net.dalsalix.mc.m.message;

public class UnauthorizedPacket extends BasePacket
{
    /**
     * @param data  Actual data.
     */
    public UnauthorizedPacket (byte[] data, int nonceOffset, int nonceLength, byte[] signature)
    {
        super(false, data, nonceOffset, nonceLength, signature);
    }

}
