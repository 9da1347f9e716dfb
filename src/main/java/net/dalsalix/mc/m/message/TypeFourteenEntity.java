package net.dalsalix.mc.m.message;

public class TypeFourteenEntity extends ExtendedDataEntity
{
    public TypeFourteenEntity (byte[] keyRef, int code, int value, byte[] additionalData)
    {
        super(keyRef, code, value, additionalData);
    }
}
