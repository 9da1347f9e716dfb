/*
 * A BaseMessage with flag false that keeps a signature array beside the body, both stored as
 * given.
 */
package net.dalsalix.mc.m.message;

public class SignedPayload extends BaseMessage
{
    private final byte[] signature;
    
    
    public SignedPayload (byte[] body, byte[] signature)
    {
        super(false, body);
        this.signature = signature;
        
    }


    public byte[] getSignature()
    {
        return this.signature;
    }
}
