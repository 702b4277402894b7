/*
 * Callback for asynchronous requests: onSuccess receives the response, and onFailure receives the
 * error and a response.
 */
package com.selvara.httpfetcher;

import org.apache.http.HttpResponse;

/**
 * Used to send back response to Client
 * 
 */
public interface AsyncHttpResponseHandler {
    public void onSuccess(HttpResponse httpResponse);
    public void onFailure(Throwable e, HttpResponse resp);
}
