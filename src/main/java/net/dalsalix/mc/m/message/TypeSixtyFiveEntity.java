package net.dalsalix.mc.m.message;

/**
 * Command entity with an optional value byte.
 */
public class TypeSixtyFiveEntity extends BaseMessage
{
    private final Integer value;

    public TypeSixtyFiveEntity (byte[] keyRef, Integer value)
    {
        super(null, keyRef);
        this.value = value;
    }

    public Integer getValue()
    {
        return value;
    }
}
