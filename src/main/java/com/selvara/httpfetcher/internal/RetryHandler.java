/*
 * Decides after each I/O failure whether the client tries the request again, from the attempt
 * count, interruption, and whether a request body was already sent.
 */
package com.selvara.httpfetcher.internal;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Retries a failed request up to the maximum, but never an interrupted (cancelled) request, nor one
 * whose body has already been sent.
 */
public class RetryHandler implements HttpRequestRetryHandler {
    private final int maxRetries;

    public RetryHandler(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        // executionCount counts the attempts already made, starting at 1. With maxRetries 3, the
        // fourth failure gives 4 > 3, so there are at most three retries.
        if (executionCount > this.maxRetries) {
            return false;
        }
        // An interrupt flag on the thread also stops retries, even when the exception itself is of
        // another kind.
        if (exception instanceof InterruptedIOException || Thread.currentThread().isInterrupted()) {
            return false;
        }
        Boolean sent = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
        Object request = context.getAttribute(ExecutionContext.HTTP_REQUEST);
        // Only a request that has a body and was marked as sent is refused. A sent GET, or a
        // request whose sent flag is absent, is retried.
        return !(Boolean.TRUE.equals(sent) && request instanceof HttpEntityEnclosingRequest);
    }
}
