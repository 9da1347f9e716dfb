/*
 * A message with a null flag and null data that only subclasses or same-package code can create.
 * AckData pairs two byte arrays stored as given.
 */
package net.dalsalix.mc.m.message;

public class AckEnvelope extends BaseMessage
{

    protected AckEnvelope()
    {
        super(null, null);
    }


    public static class AckData
    {
        private final byte[] first;

        private final byte[] second;



        public AckData (byte[] first, byte[] second)
        {
            this.first = first;
            this.second = second;
        }

        

    }

}
