/*
 * Holds an HTTP status code and raw body bytes; the body may be null when no stream was available.
 */
package net.dalsalix.mc.http;

public class Response
{
    private final int statusCode;
    private final byte[] body;

    public Response(int statusCode, byte[] body)
    {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public byte[] getBody()
    {
        return body;
    }
}
