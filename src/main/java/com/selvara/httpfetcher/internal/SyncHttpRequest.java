/*
 * Runs a request on the calling thread and stores its result in fields instead of calling back.
 * The anonymous processor built in the constructor routes each outcome to onSuccess or onFailure,
 * which fill httpResponse and exception. executeSync runs execute and then returns the response or
 * throws the stored exception. Both fields are cleared at the start of each execute, so the
 * getters reflect only the latest run.
 */
package com.selvara.httpfetcher.internal;

import com.selvara.httpfetcher.HttpFetcherException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

public final class SyncHttpRequest extends BaseHttpRequest {
    private HttpResponse httpResponse = null;
    private HttpFetcherException exception = null;

    public SyncHttpRequest(AbstractHttpClient client, HttpContext context, HttpUriRequest request) {
        // Null is passed because the processor refers to this outer instance, so it is assigned
        // right after super returns.
        super(client, context, request, null);
        this.responseProcessor = new BaseHttpResponseProcessor() {
            @Override
            public void processResponseMessage(HttpResponse response) {
                StatusLine status = response.getStatusLine();
                // A status of 400 or more, for example 500, is recorded as a failure with the
                // response kept, so the caller can still read it through getHttpResponse.
                if (status.getStatusCode() >= 400) {
                    SyncHttpRequest.this.onFailure(new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()), response);
                } else {
                    SyncHttpRequest.this.onSuccess(response);
                }
            }

            @Override
            public void sendSuccessMessage(HttpResponse response) {
                SyncHttpRequest.this.onSuccess(response);
            }

            @Override
            public void sendFailureMessage(Throwable e, HttpResponse response) {
                SyncHttpRequest.this.onFailure(e, response);
            }
        };
    }

    @Override
    public final void execute() {
        this.httpResponse = null;
        this.exception = null;
        try {
            makeRequestWithRetries();
        } catch (HttpFetcherException e) {
            // Exhausted retries arrive here with a null response; onFailure stores the
            // HttpFetcherException unchanged.
            this.responseProcessor.sendFailureMessage(e, null);
        }
    }

    public final HttpResponse executeSync() throws HttpFetcherException {
        execute();
        if (this.exception != null) {
            throw this.exception;
        }
        return this.httpResponse;
    }

    public final HttpResponse getHttpResponse() {
        return this.httpResponse;
    }

    public final Exception getException() {
        return this.exception;
    }

    public final void onSuccess(HttpResponse response) {
        this.httpResponse = response;
    }

    public final void onFailure(Throwable throwable, HttpResponse response) {
        this.httpResponse = response;
        // Runtime exceptions and errors are rethrown out of execute and executeSync instead of
        // being stored.
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        } else if (throwable instanceof Error) {
            throw (Error) throwable;
        } else if (!(throwable instanceof HttpFetcherException)) {
            // Other throwables, such as HttpResponseException, are wrapped in an
            // HttpFetcherException built from the response, with the original kept as its cause.
            this.exception = new HttpFetcherException(response);
            this.exception.initCause(throwable);
        } else {
            this.exception = (HttpFetcherException) throwable;
        }
    }
}
