/*
 * A common base that stores a nullable Boolean flag and a data array as given. Subclasses in this
 * package pass true, false or null.
 */
package net.dalsalix.mc.m.message;

public class BaseMessage extends Packet
{
    private final byte[] data;

    private final Boolean flag;



    public BaseMessage (Boolean flag, byte[] data)
    {
        this.flag = flag;
        this.data = data;
    }



    public byte[] getData()
    {
        return data;
    }



    public Boolean getFlag()
    {
        return flag;
    }
}
