/*
 * Contract for turning an HTTP response into a success or failure report, used by both the
 * callback-based and the blocking request.
 */
package com.selvara.httpfetcher.internal;

import org.apache.http.HttpResponse;

public abstract class BaseHttpResponseProcessor {
    public abstract void processResponseMessage(HttpResponse httpResponse);

    public abstract void sendFailureMessage(Throwable th, HttpResponse httpResponse);

    public abstract void sendSuccessMessage(HttpResponse httpResponse);
}
