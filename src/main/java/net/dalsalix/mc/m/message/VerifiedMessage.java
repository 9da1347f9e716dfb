/*
 * A BaseMessage whose flag is always true, carrying the given data.
 */
package net.dalsalix.mc.m.message;

public class VerifiedMessage extends BaseMessage
{
    /**
     * 
     * @param data  Actual data.
     */
    public VerifiedMessage (byte[] data)
    {
        super(true, data);
    }

}
