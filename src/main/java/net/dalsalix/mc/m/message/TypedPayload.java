/*
 * A packet pairing a MessageType with a payload array. The fields are set only by the constructor,
 * since no setters exist.
 */
package net.dalsalix.mc.m.message;

public class TypedPayload extends Packet
{
    private MessageType type;

    private byte[] payload;
    


    public TypedPayload (MessageType type, byte[] payload)
    {
        this.type = type;
        this.payload = payload;
    }


    
    public MessageType getType()
    {
        return this.type;
    }


    
    public byte[] getPayload()
    {
        return this.payload;
    }
}
