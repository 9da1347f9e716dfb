package net.dalsalix.mc.m.message;

/**
 * Command entity sent without a payload (see EntityCodec).
 */
public class TypeFourEntity extends BaseMessage
{
    public TypeFourEntity (byte[] keyRef)
    {
        super(null, keyRef);
    }
}
