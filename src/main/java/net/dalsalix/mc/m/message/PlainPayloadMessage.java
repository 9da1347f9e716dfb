/*
 * A BaseMessage with flag false that carries only the given data.
 */
package net.dalsalix.mc.m.message;

public class PlainPayloadMessage extends BaseMessage
{
    public PlainPayloadMessage (byte[] data)
    {
        super(false, data);
        
    }
}
