/*
 * A BaseMessage with flag false that holds a tag array next to the body.
 */
package net.dalsalix.mc.m.message;

public class TaggedMessage extends BaseMessage
{
    private final byte[] tag;
    
    
    public TaggedMessage (byte[] body, byte[] tag)
    {
        super(false, body);
        this.tag = tag;
    }


    public byte[] getTag()
    {
        return this.tag;
    }
}
