package net.dalsalix.mc.m.message;

/**
 * Command entity sent without a payload (see EntityCodec).
 */
public class TypeTwelveEntity extends BaseMessage
{
    public TypeTwelveEntity (byte[] keyRef)
    {
        super(null, keyRef);
    }
}
