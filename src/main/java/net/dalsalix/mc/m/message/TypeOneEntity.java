package net.dalsalix.mc.m.message;

/**
 * Command entity sent without a payload (see EntityCodec).
 */
public class TypeOneEntity extends BaseMessage
{
    public TypeOneEntity (byte[] keyRef)
    {
        super(null, keyRef);
    }
}
