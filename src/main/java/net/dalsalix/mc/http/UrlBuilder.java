/*
 * Declares chainable path segment, encoded path and query appends for building URLs.
 */
package net.dalsalix.mc.http;

public interface UrlBuilder
{
    public UrlBuilder appendPath(String str);
    public UrlBuilder appendQuery(String key, String value);
    public UrlBuilder appendEncodedPath(String version);
}
