package net.dalsalix.mc.m.message;

/**
 * Command entity sent without a payload (see EntityCodec).
 */
public class TypeTwoEntity extends BaseMessage
{
    public TypeTwoEntity (byte[] keyRef)
    {
        super(null, keyRef);
    }
}
