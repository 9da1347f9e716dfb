package net.dalsalix.mc.m.message;

/**
 * Command entity sent without a payload (see EntityCodec).
 */
public class TypeEightEntity extends BaseMessage
{
    public TypeEightEntity (byte[] keyRef)
    {
        super(null, keyRef);
    }
}
