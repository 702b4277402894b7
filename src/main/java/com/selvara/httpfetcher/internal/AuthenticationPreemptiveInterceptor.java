/*
 * Runs as a request interceptor on each outgoing request. It reads the credentials provider and
 * the target host that the client puts in the execution context, and looks up credentials for that
 * host and port. When it finds some, it adds a Basic Authorization header itself. A request that
 * already carries that header is left untouched.
 */
package com.selvara.httpfetcher.internal;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;

/**
 * Sends the Basic credentials registered for the target host with the first request, instead of
 * waiting for the server's challenge. It runs after the client's own target-auth step, so it sets
 * the Authorization header itself.
 */
public class AuthenticationPreemptiveInterceptor implements HttpRequestInterceptor {
    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        // An Authorization header already present, whether set by the caller or by an earlier
        // interceptor, is kept, and a second one is never added.
        if (request.containsHeader(AUTH.WWW_AUTH_RESP)) {
            return;
        }
        // Both attributes come from the execution context. When either is absent, the request goes
        // out without credentials.
        CredentialsProvider credentialsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
        HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        if (credentialsProvider != null && targetHost != null) {
            // Credentials are matched on host name and port, so credentials registered for another
            // port of the same host are not sent.
            Credentials credentials = credentialsProvider.getCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()));
            if (credentials != null) {
                try {
                    // BasicScheme builds the header from the credentials alone, without waiting
                    // for a server challenge.
                    request.addHeader(new BasicScheme().authenticate(credentials, request, context));
                } catch (AuthenticationException e) {
                    // The interceptor may only throw HttpException or IOException, so the failure
                    // is rewrapped, and the request fails instead of going out unauthenticated.
                    throw new HttpException(e.getMessage(), e);
                }
            }
        }
    }
}
