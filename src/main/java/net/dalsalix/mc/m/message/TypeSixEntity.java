package net.dalsalix.mc.m.message;

/**
 * Command entity with a kind (1 to 3) and a count; EntityCodec writes the count only when it is
 * not 1.
 */
public class TypeSixEntity extends BaseMessage
{
    private final int kind;
    private final int count;

    public TypeSixEntity (byte[] keyRef, int kind, int count)
    {
        super(null, keyRef);
        this.kind = kind;
        this.count = count;
    }

    public int getKind()
    {
        return kind;
    }

    public int getCount()
    {
        return count;
    }
}
