package net.dalsalix.iso7816;

public class Iso7816Constants
{
    /**
     * Fixed two-byte values. VerifyingIso7816Client keeps resending while a response equals
     * firstCheckBytes.
     */
    public static final byte[] firstCheckBytes = HexUtils.shortToBytes(0x7499);
    public static final byte[] secondCheckBytes = HexUtils.shortToBytes(0x74d1);
}
