/*
 * A packet built through BasePacket with true as the first argument; UnauthorizedPacket is
 * identical except that it passes false.
 */
package net.dalsalix.mc.m.message;

public class AuthorizedPacket extends BasePacket
{
    /**
     * @param data  Actual data.
     */
    public AuthorizedPacket (byte[] data, int nonceOffset, int nonceLength, byte[] signature)
    {
        super(true, data, nonceOffset, nonceLength, signature);
    }

}
