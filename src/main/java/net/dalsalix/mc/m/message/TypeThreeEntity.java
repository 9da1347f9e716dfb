package net.dalsalix.mc.m.message;

/**
 * Command entity sent without a payload (see EntityCodec).
 */
public class TypeThreeEntity extends BaseMessage
{
    public TypeThreeEntity (byte[] keyRef)
    {
        super(null, keyRef);
    }
}
