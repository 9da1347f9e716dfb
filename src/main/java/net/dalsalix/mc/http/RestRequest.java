/*
 * A mutable description of one HTTP request, filled in through fluent setters that return this, so
 * calls can be chained, e.g. new RestRequest().url(u).method(m). Unset fields stay null, and
 * setHeaders is the only setter that returns nothing.
 */
package net.dalsalix.mc.http;

import java.util.List;

public class RestRequest {
    public String getUrl() {
        return url;
    }

    public RestRequest url(String url) {
        this.url = url;
        return this;
    }

    public RestRequest method(HttpMethod method) {
        this.method = method;
        return this;
    }

    public enum HttpMethod {
        GET, DELETE, PUT, POST, PATCH
    }

    private String url;

    public HttpMethod getMethod() {
        return this.method;
    }

    // serialized payload
    private byte[] body;

    private String contentType;

    private String accept;

    private String charset;

    /**
     * Kept apart from url; nothing in this class combines the two.
     */
    private String path;

    private HttpMethod method;

    /**
     * Null until setHeaders is called; the list is stored as given.
     */
    private List<Header> headers;

    public RestRequest contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public RestRequest accept(String accept) { this.accept = accept; return this;}

    public RestRequest charset(String charset) {
        this.charset = charset;
        return this;
    }

    public String getCharset() {
        return charset;
    }

    public byte[] getBody() {
        return body;
    }

    public void setHeaders(List<Header> headers) {
        this.headers = headers;
    }

    public List<Header> getHeaders() {
        return this.headers;
    }

    public String getContentType() {
        return this.contentType;
    }

    /**
     * Takes the already encoded bytes and keeps the array as passed.
     */
    public RestRequest body(byte[] body) {
        this.body = body;
        return this;
    }

    public RestRequest path(String path) {
        this.path = path;
        return this;
    }

    public String getAccept() {
        return accept;
    }

    public String getPath() {
        return path;
    }
}
