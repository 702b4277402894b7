/*
 * Runs one HTTP request with retries, either directly through execute or as a Runnable on another
 * thread, and reports the outcome through an AsyncHttpResponseProcessor that wraps the caller's
 * handler. execute calls the base class's makeRequestWithRetries, which in turn calls the
 * makeRequest override here. A request whose retries run out becomes one failure callback with a
 * null response. Interrupt checks skip the request, or its callback, once the thread is
 * interrupted.
 */
package com.selvara.httpfetcher.internal;

import com.selvara.httpfetcher.AsyncHttpResponseHandler;
import com.selvara.httpfetcher.HttpFetcherException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class AsyncHttpRequest extends BaseHttpRequest implements Runnable {
    public AsyncHttpRequest(AbstractHttpClient client, HttpContext context, HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
        super(client, context, request, new AsyncHttpResponseProcessor(responseHandler));
    }

    @Override
    public void run() {
        execute();
    }

    @Override
    public void execute() {
        try {
            makeRequestWithRetries();
        } catch (HttpFetcherException e) {
            this.responseProcessor.sendFailureMessage(e, null);
        }
    }

    @Override
    protected void makeRequest() throws IOException {
        // If the thread is already interrupted, nothing is sent and no callback fires, and
        // makeRequestWithRetries returns as if the attempt had succeeded.
        if (!Thread.currentThread().isInterrupted()) {
            HttpResponse response = this.client.execute(this.request, this.context);
            // An interrupt during execution drops the response, so no callback fires; its body is
            // consumed to give the connection back.
            if (!Thread.currentThread().isInterrupted()) {
                this.responseProcessor.processResponseMessage(response);
            } else {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }
}
