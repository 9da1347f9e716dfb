package net.dalsalix.mc.m.message;

public class TypeThirteenEntity extends ExtendedDataEntity
{
    public TypeThirteenEntity (byte[] keyRef, int code, int value, byte[] additionalData)
    {
        super(keyRef, code, value, additionalData);
    }
}
