/*
 * A BaseMessage whose flag is always true, carrying the given data.
 */
package net.dalsalix.mc.m.message;

public class CertifiedMessage extends BaseMessage
{
    public CertifiedMessage (byte[] data)
    {
        super(true, data);
    }
}
