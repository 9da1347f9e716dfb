/*
 * Adapts a blocking RequestPerformer to AsyncRequestExecutor by running each perform call inside a
 * promise built by Async.fromCallable.
 */
package net.dalsalix.mc.http;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.util.Supplier;

public class HttpRequestExecutor implements AsyncRequestExecutor {

    private final RequestPerformer handler;

    public HttpRequestExecutor(RequestPerformer handler) {
        this.handler = handler;
    }

    @Override
    public Promise<Response> executeRequestAsync(RestRequest request, CancellationToken token) {
        // The cast fixes the lambda's target type to a Supplier that may throw Exception.
        return Async.fromCallable((Supplier<Response, Exception>) () -> performRequest(request, token));
    }

    private Response performRequest(RestRequest request, CancellationToken token) {
        return handler.perform(request, token);
    }
}
