/*
 * Wraps executors and connection factories so a RequestInterceptor edits each RestRequest just
 * before it is sent or a channel is opened for it. It also builds interceptors that add headers. A
 * null interceptor returns the executor or factory undecorated. Header interceptors put their
 * headers in front of those the request already holds. clientInfoInterceptor sends client details
 * as one-line JSON in the x-tapkey-client header and the default locale as Accept-Language.
 */
package net.dalsalix.mc.http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.ClientInfo;
import net.dalsalix.mc.tracing.ChannelListener;
import net.dalsalix.mc.tracing.ConnectionFactory;
import net.dalsalix.mc.util.Function;

public class Interceptors
{
    private static String formatLocale(Locale locale)
    {
        // Returns null for a null locale. Otherwise it gives the language alone when the country
        // is empty, or language-country: new Locale("en", "US") gives "en-US", while new
        // Locale("fr") gives "fr".
        if (locale == null)
        {
            return null;
        }

        String language = locale.getLanguage();
        String country = locale.getCountry();

        String lc;
        if (country == null || "".equals(locale.getCountry()))
        {
            // en, fr, etc.
            lc = language;
        }
        else
        {
            // en-US, fr-FR, etc.
            lc = language + "-" + country;
        }

        return lc;
    }

    private static Promise interceptAndExecute(
        RequestInterceptor interceptor,
        AsyncRequestExecutor executor,
        RestRequest request,
        CancellationToken cancellationToken)
    {
        // The interceptor changes the request in place and runs on every call to the returned
        // executor, before the request is handed over.
        interceptor.intercept(request);
        return executor.executeRequestAsync(request, cancellationToken);
    }

    private static ChannelListener interceptAndCreate(
        RequestInterceptor interceptor,
        ConnectionFactory factory,
        RestRequest request, ChannelListener.Events events, Integer keepAliveSeconds)
    {
        // Runs the same in-place edit before the factory creates the channel, so channel requests
        // get the same headers as plain requests.
        interceptor.intercept(request);
        return factory.create(request, events, keepAliveSeconds);
    }

    public static ConnectionFactory withInterceptor(ConnectionFactory connectionFactory, RequestInterceptor interceptor)
    {
        if (interceptor == null)
        {
            return connectionFactory;
        }

        return (restRequest, events, keepAliveSeconds) ->
        {
            return interceptAndCreate(interceptor, connectionFactory, restRequest, events, keepAliveSeconds);
        };
    }

    public static AsyncRequestExecutor withAsyncInterceptor(AsyncRequestExecutor executor, RequestInterceptor interceptor)
    {
        if (interceptor == null)
        {
            return executor;
        }

        return (restRequest, cancellationToken) ->
        {
            return interceptAndExecute(
                interceptor,
                executor,
                restRequest,
                cancellationToken);
        };
    }

    public static RequestInterceptor clientInfoInterceptor(
        final String app,
        final String appVersion,
        final String deviceModel,
        final int androidSdkVersion,
        final String androidAppVersion)
    {
        ClientInfo ci = new ClientInfo(app, appVersion, deviceModel, androidSdkVersion, androidAppVersion);
        // Removes newlines, carriage returns and tabs so the JSON fits on a single header line.
        final String clientInfoHeader = JsonSerialization.toJson2(ci).replaceAll("[\n\r\t]", "");

        // Both values are fixed when the interceptor is created, so a later change of the default
        // locale is not picked up.
        return headerInterceptor(Arrays.asList(
            new Header("x-tapkey-client", clientInfoHeader),
            new Header("Accept-Language", formatLocale(Locale.getDefault()))
            ));
    }

    public static RequestInterceptor headerInterceptor(final List<Header> headers)
    {
        // Every request gets the same header list, whatever it contains.
        return Interceptors.fromHeaderFunction(rr -> passHeaders(headers, rr));
    }

    @SuppressWarnings("unused")
    private static List passHeaders(List headers, RestRequest _ignored) {
        return headers;
    }
    
    public static RequestInterceptor fromHeaderFunction(Function<RestRequest, List<Header>, RuntimeException> headerFunction)
    {
        // A null function is rejected when the interceptor is created rather than on the first
        // request.
        if (headerFunction == null) throw new IllegalArgumentException();
        return rr -> addHeaders(headerFunction, rr);
    }

    private static void addHeaders(Function<RestRequest, List<Header>, RuntimeException> headerFunction, RestRequest rr) {
        // A null list leaves the request untouched. Otherwise a new list is built so the
        // function's own list is not modified; for example, returned [A] with existing [B] sets
        // [A, B].
        final List additionalHeaders = (List) headerFunction.invoke(rr);

        if (additionalHeaders != null) {
            List updatedHeaders = new ArrayList<>(additionalHeaders);

            if (rr.getHeaders() != null) {
                updatedHeaders.addAll(rr.getHeaders());
            }

            rr.setHeaders(updatedHeaders);
        }
    }
}
