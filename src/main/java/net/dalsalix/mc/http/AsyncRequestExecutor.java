/*
 * Starts a REST request and returns a promise of its Response.
 */
package net.dalsalix.mc.http;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;

public interface AsyncRequestExecutor {
    Promise<Response> executeRequestAsync(RestRequest request, CancellationToken token);
}
