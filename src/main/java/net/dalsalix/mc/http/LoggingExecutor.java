/*
 * Decorates a RequestPerformer so each request logs a debug line when it starts and another when
 * it ends. Each line has the method, URL and elapsed milliseconds, plus either the status code or
 * the exception message. Exceptions are rethrown unchanged after logging.
 */
package net.dalsalix.mc.http;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.util.Log2;

public class LoggingExecutor implements RequestPerformer
{
    private final String tag = LoggingExecutor.class.getSimpleName();

    private final RequestPerformer delegate;

    public LoggingExecutor(RequestPerformer delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public Response perform(RestRequest request, CancellationToken cancellationToken)
    {
        // The start time is taken before the first log line, so the reported duration includes
        // that logging.
        long t1 = System.currentTimeMillis();
        try
        {
            Log2.debug(tag, "Request "+request.getMethod()+" '"+request.getUrl()+"' started.");
            Response response = delegate.perform(request, cancellationToken);
            long t2 = System.currentTimeMillis();
            Log2.debug(tag, "Request "+request.getMethod()+" '"+request.getUrl()+"' completed with code "+response.getStatusCode()+" after "+(t2-t1)+"ms.");
            return response;
        }
        catch (Exception e)
        {
            long t2 = System.currentTimeMillis();
            Log2.debug(tag, "Request "+request.getMethod()+" '"+request.getUrl()+"' completed with exception '"+e.getMessage()+"' after "+(t2-t1)+"ms.");
            // This compiles because of Java's precise rethrow: the try block throws only unchecked
            // exceptions, since perform declares none.
            throw e;
        }
    }
}
