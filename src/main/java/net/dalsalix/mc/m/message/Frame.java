package net.dalsalix.mc.m.message;

/**
 * One lock response: its status code (1 is success), the optional raw status bytes, and the extra
 * data as the response kind's parser returned it.
 */
public class Frame extends Packet
{
    private final byte responseCode;
    private final byte[] statusBytes;
    private final Object payload;

    public Frame (byte responseCode, byte[] statusBytes, Object payload)
    {
        this.responseCode = responseCode;
        this.statusBytes = statusBytes;
        this.payload = payload;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public Object getPayload()
    {
        return payload;
    }
}
