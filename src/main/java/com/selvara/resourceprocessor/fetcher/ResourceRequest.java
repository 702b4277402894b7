/*
 * Wraps the target URI of a fetch and, for HTTP, the full request it came from. Built from a URI
 * alone, it has no HttpRequest, so the HTTP accessors throw and getHttpRequest returns null.
 */
package com.selvara.resourceprocessor.fetcher;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

public class ResourceRequest {

	private URI uri = null;
	private HttpRequest httpRequest = null;
	
	public ResourceRequest(URI uri) {
		this.uri = uri;
	}
	
	public ResourceRequest(HttpRequest httpRequest) {
		this.httpRequest = httpRequest;
		try {
			// The URI is parsed from the request line, and a URISyntaxException there is rethrown
			// unchecked.
			this.uri = new URI(httpRequest.getRequestLine().getUri());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	public URI getUri() {
		return uri;
	}

	public final String getScheme() {
		return uri.getScheme();
	}

	/**
	 * java.net.URL throws MalformedURLException for a protocol with no handler, or for a URI that
	 * is not absolute.
	 */
	public final URL getUrl() throws MalformedURLException {
		return uri.toURL();
	}
	
	public final String getHttpMethod() {
		if (this.httpRequest == null) {
			// Thrown as an Error, so catch blocks for Exception do not stop it.
			throw new IllegalAccessError("Try accessing non HTTP UrlRequest");
		}
		return this.httpRequest.getRequestLine().getMethod();
	}

	public final Header[] getAllHttpHeaders() {
		if (this.httpRequest == null) {
			throw new IllegalAccessError("Try accessing non HTTP UrlRequest");
		}
		return this.httpRequest.getAllHeaders();
	}

	public final HttpRequest getHttpRequest() {
		return this.httpRequest;
	}
}
