/*
 * Adapts Android's Uri.Builder to UrlBuilder, starting from a path that is already encoded. Each
 * append changes the one builder and returns this, so chained calls all land on the same URL.
 * toString builds the current Uri without resetting it.
 */
package net.dalsalix.mc.http;

import android.net.Uri;

public class PathUrlBuilder implements UrlBuilder
{
    private Uri.Builder builder;

    public PathUrlBuilder(String path)
    {
        builder = new Uri.Builder().encodedPath(path);
    }

    @Override
    public UrlBuilder appendPath(String str) {
        return appendPathSegment(str);
    }

    @Override
    public UrlBuilder appendQuery(String k, String v) {
        return appendQueryParameter(k, v);
    }

    @Override
    public UrlBuilder appendEncodedPath(String v) {
        return appendEncodedPathSegment(v);
    }

    public PathUrlBuilder appendQueryParameter(String key, String value)
    {
        builder.appendQueryParameter(key, value);
        return this;
    }

    public PathUrlBuilder appendPathSegment(String str)
    {
        // Uri.Builder.appendPath percent-encodes the segment, whereas appendEncodedPath below
        // inserts text as given.
        builder.appendPath(str);
        return this;
    }

    public PathUrlBuilder appendEncodedPathSegment(String str)
    {
        builder.appendEncodedPath(str);
        return this;
    }

    @Override
    public String toString()
    {
        return builder.build().toString();
    }
}
