package net.dalsalix.mc.m.message;

/**
 * Command entity whose payload carries one value byte (see EntityCodec).
 */
public class TypeTenEntity extends BaseMessage
{
    private final byte value;

    public TypeTenEntity (byte[] keyRef, byte value)
    {
        super(null, keyRef);
        this.value = value;
    }

    public byte getValue()
    {
        return value;
    }
}
