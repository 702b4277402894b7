/*
 * Turns an HTTP response into a success or failure callback on an AsyncHttpResponseHandler. The
 * callback is posted to the Looper of the thread that built the processor when that thread has
 * one, and is called directly otherwise. processResponseMessage picks the outcome by status code.
 * The send methods pack their arguments into a Message through obtainMessage, and sendMessage
 * either queues it on threadHandler or passes it straight to handleMessage, which unpacks it and
 * calls the handler.
 */
package com.selvara.httpfetcher.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selvara.httpfetcher.AsyncHttpResponseHandler;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

public class AsyncHttpResponseProcessor extends BaseHttpResponseProcessor {
    private static final int FAILURE_MESSAGE = 1;
    private static final int SUCCESS_MESSAGE = 0;
    private AsyncHttpResponseHandler responseHandler = null;
    /**
     * Stays null when the constructing thread has no Looper; callbacks then run synchronously on
     * whichever thread sends them.
     */
    private Handler threadHandler = null;

    /**
     * Holds the processor, so a queued message keeps it alive until its callback has run, even
     * once the request that built it is gone.
     */
    static class ThreadHandler extends Handler {
        private AsyncHttpResponseProcessor processor = null;

        public ThreadHandler(AsyncHttpResponseProcessor processor) {
            this.processor = processor;
        }

        @Override
        public void handleMessage(Message msg) {
            this.processor.handleMessage(msg);
        }
    }

    public AsyncHttpResponseProcessor(AsyncHttpResponseHandler responseHandler) {
        // Looper.myLooper belongs to the current thread, so the processor must be built on the
        // thread meant to receive callbacks: built on the main thread, its callbacks run there
        // even though the request runs elsewhere.
        if (Looper.myLooper() != null) {
            this.threadHandler = new ThreadHandler(this);
        }
        // The assert is checked only when assertions are enabled; otherwise a null handler
        // surfaces as a NullPointerException at the first callback.
        assert responseHandler != null;
        this.responseHandler = responseHandler;
    }

    @Override
    public void sendSuccessMessage(HttpResponse response) {
        // handleMessage reads obj as an Object[] in this element order.
        sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[]{response}));
    }

    @Override
    public void sendFailureMessage(Throwable e, HttpResponse response) {
        sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[]{e, response}));
    }

    protected void sendMessage(Message msg) {
        if (this.threadHandler != null) {
            this.threadHandler.sendMessage(msg);
        } else {
            handleMessage(msg);
        }
    }

    protected void handleMessage(Message msg) {
        Object[] response;
        switch (msg.what) {
            case SUCCESS_MESSAGE:
                response = (Object[]) msg.obj;
                this.responseHandler.onSuccess((HttpResponse) response[0]);
                return;
            case FAILURE_MESSAGE:
                response = (Object[]) msg.obj;
                this.responseHandler.onFailure((Throwable) response[0], (HttpResponse) response[1]);
                return;
            // Unknown message codes are ignored.
            default:
                return;
        }
    }

    protected Message obtainMessage(int responseMessage, Object response) {
        Message msg = null;
        if (this.threadHandler != null) {
            msg = this.threadHandler.obtainMessage(responseMessage, response);
        } else {
            // With no Handler the message is never queued, so a plain Message carrying only what
            // and obj is enough for handleMessage.
            msg = new Message();
            msg.what = responseMessage;
            msg.obj = response;
        }
        return msg;
    }

    @Override
    public void processResponseMessage(HttpResponse response) {
        StatusLine status = response.getStatusLine();
        // Any status of 400 or more, for example 404, fails with an HttpResponseException holding
        // 404 and the reason phrase, plus the response; every lower status counts as success.
        if (status.getStatusCode() >= 400) {
            // The body is not handed on, so it is consumed to give the connection back.
            EntityUtils.consumeQuietly(response.getEntity());
            sendFailureMessage(new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()), response);
        } else {
            sendSuccessMessage(response);
        }
    }
}
