/*
 * Holds the client, context, request and response processor used by both request types, and drives
 * a retry loop around a single request. makeRequestWithRetries calls the overridable makeRequest,
 * which executes the request and hands the response to the processor. It returns after the first
 * attempt that throws nothing and otherwise throws HttpFetcherException carrying the last I/O
 * error. Each subclass's execute decides how that exception is reported.
 */
package com.selvara.httpfetcher.internal;

import android.util.Log;

import com.selvara.httpfetcher.HttpFetcherException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

public abstract class BaseHttpRequest {
    protected AbstractHttpClient client = null;
    protected HttpContext context = null;
    protected HttpUriRequest request = null;
    protected BaseHttpResponseProcessor responseProcessor = null;
    /**
     * Counts consultations of the retry handler and is never reset, so calling
     * makeRequestWithRetries again on the same object continues from the earlier count.
     */
    private int executionCount = 0;

    public abstract void execute();

    protected BaseHttpRequest(AbstractHttpClient client, HttpContext context, HttpUriRequest request, BaseHttpResponseProcessor responseProcessor) {
        this.client = client;
        this.context = context;
        this.request = request;
        this.responseProcessor = responseProcessor;
    }

    protected void makeRequest() throws IOException {
        HttpResponse response = this.client.execute(this.request, this.context);
        this.responseProcessor.processResponseMessage(response);
    }

    public final void makeRequestWithRetries() throws HttpFetcherException {
        boolean retry = true;
        IOException cause = null;
        HttpRequestRetryHandler retryHandler = this.client.getHttpRequestRetryHandler();
        while (retry) {
            retry = false;
            try {
                makeRequest();
                return;
            } catch (UnknownHostException e) {
                // These four exception kinds leave retry false, so they end the loop at once
                // without asking the retry handler.
                cause = e;
            } catch (SocketException e) {
                cause = e;
            } catch (ConnectTimeoutException e) {
                cause = e;
            } catch (SocketTimeoutException e) {
                cause = e;
            } catch (IOException e) {
                // only generic I/O errors are handed to the retry handler
                cause = e;
                // The handler gets the 1-based number of the failed attempt: the first failure
                // passes 1 and the counter then becomes 1, so a second failure passes 2.
                retry = retryHandler.retryRequest(cause, this.executionCount + 1, this.context);
                this.executionCount++;
            } catch (NullPointerException e) {
                // A NullPointerException from the client is wrapped as an IOException and then
                // retried like any generic I/O error.
                cause = new IOException("NPE in HttpClient" + e.getMessage());
                retry = retryHandler.retryRequest(cause, this.executionCount + 1, this.context);
                this.executionCount++;
            }
        }
        Log.e(getClass().getName(), "Error during http fetch: " + cause);
        throw new HttpFetcherException(cause);
    }
}
