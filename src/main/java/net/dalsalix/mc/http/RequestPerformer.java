/*
 * Performs one REST request synchronously and returns its Response.
 */
package net.dalsalix.mc.http;

import net.dalsalix.mc.async.CancellationToken;

public interface RequestPerformer {
    Response perform(RestRequest request, CancellationToken token);
}
