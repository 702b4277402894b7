/*
 * Checked exception for the synchronous send path, built around either an underlying cause or an
 * HTTP response. getHttpStatusCode reads the status code from that response and returns null when
 * there is no response or no status line.
 */
package com.selvara.httpfetcher;

import org.apache.http.HttpResponse;

public final class HttpFetcherException extends Exception {
    private static final long serialVersionUID = 1L;
    private HttpResponse response = null;

    public HttpFetcherException(Exception cause) {
        initCause(cause);
    }

    public HttpFetcherException(HttpResponse response) {
        this.response = response;
    }

    public final HttpResponse getResponse() {
        return this.response;
    }

    public Integer getHttpStatusCode() {
        return response != null && response.getStatusLine() != null ?
                response.getStatusLine().getStatusCode() : null;
    }

}
