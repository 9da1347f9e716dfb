/*
 * Defines a hook that may change a RestRequest in place before it is sent.
 */
package net.dalsalix.mc.http;

public interface RequestInterceptor
{
    void intercept(RestRequest request);
}
