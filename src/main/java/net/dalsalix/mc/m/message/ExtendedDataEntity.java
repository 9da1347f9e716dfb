package net.dalsalix.mc.m.message;

/**
 * Command entity with a code byte, a value byte and optional additional data.
 */
public class ExtendedDataEntity extends BaseMessage
{
    private final byte code;
    private final byte value;
    private final byte[] additionalData;

    public ExtendedDataEntity (byte[] keyRef, int code, int value, byte[] additionalData)
    {
        super(null, keyRef);
        this.code = (byte)code;
        this.value = (byte)value;
        this.additionalData = additionalData;
    }

    public byte getCode()
    {
        return code;
    }

    public byte getValue()
    {
        return value;
    }

    public byte[] getAdditionalData()
    {
        return additionalData;
    }
}
