/*
 * Collects name/value pairs in call order and turns them into a UTF-8 url-encoded form body on
 * demand.
 */
package com.selvara.httpfetcher;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Request parameters sent as a url-encoded UTF-8 form body.
 */
public class RequestParams {
    /**
     * A list, not a map: a key put twice is sent twice, in the order it was put.
     */
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();

    public void put(String key, String value) {
        this.params.add(new BasicNameValuePair(key, value));
    }

    public HttpEntity getEntity() {
        try {
            // Each call builds a new entity from the pairs present at that moment.
            return new UrlEncodedFormEntity(this.params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not reached; wrapping the
            // exception means callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
