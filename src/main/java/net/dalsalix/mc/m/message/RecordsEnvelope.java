/*
 * A BaseMessage with flag false. RecordsData pairs a success flag with a body, both stored as
 * given.
 */
package net.dalsalix.mc.m.message;

public class RecordsEnvelope extends BaseMessage
{
    public RecordsEnvelope (byte[] body)
    {
        super(false, body);
        
    }


    public static class RecordsData
    {
        private final boolean success;

        private final byte[] body;


        
        /**
         * The flag and the body are independent, so a body is kept even when success is false.
         */
        public RecordsData (boolean success, byte[] body)
        {
            this.success = success;

            this.body = body;
        }


        
        public boolean isSuccess()
        {
            return this.success;
        }


        
        public byte[] getBody()
        {
            return this.body;
        }

    }
}
