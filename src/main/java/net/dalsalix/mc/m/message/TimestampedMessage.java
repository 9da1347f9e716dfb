/*
 * A BaseMessage with a null flag that carries data and a Timestamp, both stored as given.
 */
package net.dalsalix.mc.m.message;

public class TimestampedMessage extends BaseMessage
{
    private final Timestamp timestamp;


    
    public TimestampedMessage (byte[] data, Timestamp timestamp)
    {
        super(null, data);
        this.timestamp = timestamp;
    }



    public Timestamp getTimestamp()
    {
        return timestamp;
    }
}
