/*
 * A BaseMessage with flag false that keeps a separate payload array beside the body.
 */
package net.dalsalix.mc.m.message;

public class PayloadMessage extends BaseMessage
{
    private final byte[] payload;


    
    public PayloadMessage (byte[] body, byte[] payload)
    {
        super(false, body);
        this.payload = payload;
        
    }



    public byte[] getPayload()
    {
        return this.payload;
    }
}
