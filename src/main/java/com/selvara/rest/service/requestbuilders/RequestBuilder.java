package com.selvara.rest.service.requestbuilders;

import android.content.Intent;

import com.selvara.resourceprocessor.fetcher.ResourceRequest;

/**
 * Turns a service intent into the ResourceRequest that a processor executes.
 */
public interface RequestBuilder {

	/**
	 * Create a rest request from the service intent.
	 * @param intent the service intent
	 * @return a rest request
	 */
	public ResourceRequest build(Intent intent);
	
}
