/*
 * Sends a JSON REST call and turns the reply into a typed result or a ServiceException. A subclass
 * supplies both withJsonBody, which attaches the request body, and deserialize, which reads
 * success and error bodies. A transport failure is logged and rethrown as SessionException, and a
 * completed response goes to handleResponse.
 */
package net.dalsalix.mc.http;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.SessionException;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.http.RestRequest.HttpMethod;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.util.Log2;

public abstract class AbstractRestClient implements RequestSender {

    private final AsyncRequestExecutor connection;

    public AbstractRestClient(AsyncRequestExecutor connection) {
        this.connection = connection;
    }

    protected abstract <TIn> RestRequest withJsonBody(RestRequest request, TIn body);

    protected abstract <TOut> TOut deserialize(byte[] jsonBytes, Type typeOfOut);

    @Override
    public <TIn, TOut> Promise<TOut> sendRequest(String endpointUrl, HttpMethod method, TIn requestBody, Class<TOut> dataClass, CancellationToken token) {
        // The Class overload only widens the class to a Type, so both overloads share one code
        // path.
        return this.sendRequest(endpointUrl, method, requestBody, (Type) dataClass, token);
    }

    @Override
    public <TIn, TOut> Promise<TOut> sendRequest(String endpointUrl, HttpMethod method, TIn requestBody, Type dataType, CancellationToken token) {

        RestRequest request = withJsonBody(new RestRequest(), requestBody)
                .url(endpointUrl)
                .method(method);

        return this.connection.executeRequestAsync(request, token)
            .recover (ex -> {
                Log2.error(TAG, "executing request failed", ex);
                throw new SessionException(ex);
            })
            .then(response -> handleResponse(method, endpointUrl, dataType, response));
    }

    private <TOut> TOut handleResponse(HttpMethod method, String endpointUrl, Type dataType, Response response) {
        // Every status of 300 or more, redirects included, counts as an error. A 401 selects
        // RestHandler.Unauthorized as the fallback code; any other error status selects
        // RestHandler.ServerError.
        if (response.getStatusCode() >= 300) {
            String errorCode = "RestHandler.ServerError";
            if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                errorCode = "RestHandler.Unauthorized";
            }

            TkErrorDescriptor descriptor;
            try {
                // A parse failure, or a descriptor with no error code, falls back to the generic
                // descriptor below, so an unreadable error body still produces a ServiceException.
                descriptor = response.getBody() != null ? deserialize(response.getBody(), TkErrorDescriptor.class) : null;
                if (descriptor == null || descriptor.getErrorCode() == null) {
                    descriptor = null;
                }
            } catch (Exception ex) {
                descriptor = null;
            }

            if (descriptor == null) {
                // Example: a GET to u answered with 404 and body nf gives the message "REST GET
                // call to 'u' returned response: 404 nf". The bytes are decoded with the platform
                // default charset.
                String message = "REST " + method + " call to '" + endpointUrl + "' returned response: " +
                        response.getStatusCode() + " " + (response.getBody() != null ? new String(response.getBody()) : "null");

                throw new ServiceException(new TkErrorDescriptor(
                        errorCode, message,
                        response.getBody() != null ? new String(response.getBody()) : null));
            } else {
                throw new ServiceException(descriptor);
            }
        }

        // 204 yields null without reading the body; any other status below 300 has its body
        // deserialized to dataType.
        if (response.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            return null;
        } else {
            return deserialize(response.getBody(), dataType);
        }
    }

    private static final String TAG = "a";
}
