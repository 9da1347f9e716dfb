/*
 * Declares sending input to a path with a method, resolving to output parsed as a Class or a
 * generic Type, cancellable by token.
 */
package net.dalsalix.mc.http;

import java.lang.reflect.Type;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;

public interface RequestSender {
    <TIn, TOut> Promise<TOut> sendRequest(String path,
        RestRequest.HttpMethod method,
        TIn input,
        Class<TOut> outputType,
        CancellationToken cancellationToken);

    <TIn, TOut> Promise<TOut> sendRequest(String path,
        RestRequest.HttpMethod method,
        TIn input,
        Type outType, CancellationToken cancellationToken);

}
