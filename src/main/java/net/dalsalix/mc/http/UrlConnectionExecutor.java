/*
 * Performs a RestRequest synchronously over HttpURLConnection and returns the status code with the
 * whole body. It copies the request's method, Accept, Content-Type, charset and extra headers onto
 * the connection, and applies the configured SSLContext to HTTPS connections. Redirects are
 * returned as they are rather than followed. While the request runs, cancelling the token
 * disconnects the connection, and an IOException caused that way is reported as the cancellation.
 * Any Throwable, checked ones included, leaves perform unwrapped through sneakyThrow.
 */
package net.dalsalix.mc.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Registration;

public class UrlConnectionExecutor implements RequestPerformer
{
    private final SSLContext sslContext;

    public UrlConnectionExecutor(SSLContext sslContext)
    {
        this.sslContext = sslContext;
    }

    private static void disconnectQuietly(HttpURLConnection conn)
    {
        try
        {
            conn.disconnect();
        }
        catch (RuntimeException exc)
        {
            // intended.
        }
    }

    @Override
    public Response perform(RestRequest request,
                            CancellationToken cancellationToken)
    {
        try
        {
            URL finalUrl = new URL(request.getUrl());

            HttpURLConnection connection = (HttpURLConnection)finalUrl.openConnection();
            if (connection instanceof HttpsURLConnection
                || !"http".equals(finalUrl.getProtocol()))
            {
                HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
                // A null sslContext leaves the platform's default socket factory in place.
                if(sslContext != null) {
                    httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }
            }

            final String acceptHeader = request.getAccept();
            final byte[] body = request.getBody();
            final String contentTypeHeader = request.getContentType();
            final String contentCharSetHeader = request.getCharset();

            String method;
            switch (request.getMethod())
            {
                case GET: method = "GET"; break;
                case POST: method = "POST"; break;
                case DELETE: method = "DELETE"; break;
                case PUT: method = "PUT"; break;
                case PATCH: method = "PATCH"; break;
                // Any method not listed falls back to GET.
                default: method = "GET"; break;
            }
            connection.setRequestMethod(method);

            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (contentTypeHeader != null)
            {
                connection.setRequestProperty("Content-Type", contentTypeHeader);
            }
            if (contentCharSetHeader != null)
            {
                // The request charset is sent as Accept-Charset, not as a Content-Type parameter.
                connection.setRequestProperty("Accept-Charset", contentCharSetHeader);
            }

            if (request.getHeaders() != null)
            {
                // Extra headers are set after the fixed ones, so a header with the same name, such
                // as Accept, replaces the earlier value.
                for (Header p : request.getHeaders())
                {
                    connection.setRequestProperty(p.getName(), p.getValue());
                }
            }

            // Connecting gives up after 3 seconds, and each read after 30 seconds.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(30 * 1000);

            // Do not let the HTTP-URL connection follow redirects.
            connection.setInstanceFollowRedirects(false);

            // Checked before registering, so a request that is already cancelled never opens a
            // connection.
            cancellationToken.throwIfCancelled();

            // Disconnect the connection when the request gets cancelled.
            Registration reg = cancellationToken.register(
                () -> disconnectQuietly(connection),
                false);

            try
            {
                // DoOutput must be true, to submit a message body.
                if (body != null)
                {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();

                    out.write(body);
                    out.flush();
                    out.close();
                }

                // Sends the request if it is not yet sent and waits for the status line.
                int code = connection.getResponseCode();

                InputStream input;

                try
                {
                    // For error statuses getInputStream throws IOException, so the error stream is
                    // read instead, letting 4xx and 5xx bodies reach the caller.
                    input = connection.getInputStream();
                }
                catch (IOException ex)
                {
                    input = connection.getErrorStream();
                }

                // With no readable stream, the status is returned with a null body.
                if (input == null)
                {
                    return new Response(code, null);
                }

                ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

                final int chunkSize = 16 * 1024;
                byte[] buffer = new byte[chunkSize];
                int read;
                try
                {
                    // Copies the body in 16 KiB chunks until end of stream; the stream is closed
                    // even when a read fails.
                    while ((read = input.read(buffer, 0, buffer.length)) != -1)
                    {
                        responseBuffer.write(buffer, 0, read);
                    }
                }
                finally
                {
                    input.close();
                }
                responseBuffer.flush();
                return new Response(code,responseBuffer.toByteArray());
            }
            catch (IOException ex)
            {
                // A disconnect caused by cancellation surfaces as an IOException. If the token is
                // cancelled, the cancellation is thrown instead; otherwise the original
                // IOException is rethrown. The connection is disconnected first either way.
                disconnectQuietly(connection);
                cancellationToken.throwIfCancelled();
                throw ex;
            }
            finally
            {
                // Unregisters the cancel callback on every exit path, so a later cancel cannot
                // disconnect a finished connection.
                reg.close();
            }
        }
        catch (Throwable mue)
        {
            // Rethrows checked exceptions such as IOException or MalformedURLException unwrapped,
            // even though perform declares none.
            throw sneakyThrow(mue);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T
    {
        // The unchecked cast lets the compiler accept the throw without a checked declaration. The
        // return type exists only so callers can write throw sneakyThrow(...).
        throw (T) exception;
    }
}
