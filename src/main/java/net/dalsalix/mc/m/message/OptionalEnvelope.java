/*
 * A BaseMessage with flag false and an optional counter. OptionalData separately wraps one byte
 * array as given.
 */
package net.dalsalix.mc.m.message;

public class OptionalEnvelope extends BaseMessage
{
    /**
     * The counter is boxed so that an absent counter can be null; callers must check before
     * unboxing.
     */
    private final Integer counter;



    public OptionalEnvelope (byte[] body, Integer counter)
    {
        super(false, body);
        this.counter = counter;
    }



    public Integer getCounter()
    {
        return this.counter;
    }



    public static class OptionalData
    {
        private final byte[] data;



        public OptionalData (byte[] data)
        {
            this.data = data;
        }


        
        public byte[] getData()
        {
            return data;
        }
    }
}
