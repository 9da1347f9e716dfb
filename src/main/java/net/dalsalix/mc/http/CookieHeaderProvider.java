/*
 * Builds a Cookie request header from a CookieStore and exposes it as a RequestInterceptor, while
 * clearCookies empties the same store. For each request the interceptor passes the request URL to
 * buildCookieHeaders, which joins the cookies the store returns for that URI.
 */
package net.dalsalix.mc.http;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.ble2.StatusProbe;
import net.dalsalix.mc.util.Log2;

public class CookieHeaderProvider implements StatusProbe {

    private static final String TAG = "g";

    private final RequestInterceptor cookieHeaders;
    private final CookieStore cookieStore;

    public CookieHeaderProvider(CookieStore cookieStore) {
        // The lambda reads cookieStore only when a request is intercepted, so assigning the field
        // after building the interceptor works.
        this.cookieHeaders = Interceptors.fromHeaderFunction(r -> getHeaders(r));
        this.cookieStore = cookieStore;
    }

    private List<Header> buildCookieHeaders(String uri) {
        List<Header> headerList = new ArrayList<>();
        try {
            StringBuilder cookieHeaderContent = new StringBuilder();

            List<HttpCookie> cookies = this.cookieStore.get(new URI(uri));
            boolean appendCookieSeparator = false;
            // Pairs are written as name=value with "; " between them, e.g. a=1; b=2. With no
            // cookies the header is still added, with no content.
            for (HttpCookie cookie : cookies) {
                if (!appendCookieSeparator) {
                    appendCookieSeparator = true;
                } else {
                    cookieHeaderContent.append("; ");
                }
                cookieHeaderContent.append(cookie.getName());
                cookieHeaderContent.append("=");
                cookieHeaderContent.append(cookie.getValue());
            }
            headerList.add(new Header("Cookie", cookieHeaderContent.toString()));
        } catch (URISyntaxException e) {
            Log2.error(TAG, "parsing url failed", e);
        }
        return headerList;
    }

    private List<Header> getHeaders(RestRequest request) {
        return buildCookieHeaders(request.getUrl());
    }

    @Override
    public boolean clearCookies() {
        return cookieStore.removeAll();
    }

    public RequestInterceptor headers() {
        return cookieHeaders;
    }
}
