/*
 * Base for service contracts that name one object to read, carrying its identifier in a bundle
 * under the key "object" both ways.
 */
package com.selvara.rest.service.contracts;

import android.content.Intent;
import android.os.Bundle;

import com.selvara.rest.service.ServiceContract;

public abstract class SimpleReadServiceContract extends ServiceContract {
	
	private String objectToReadIdentifier = null;

	public SimpleReadServiceContract(Intent intent) {
		this.configureWithIntent(intent);
	}
	
	@Override
	protected Bundle newBundleParams() {
		Bundle result = new Bundle(1);
		// This key must match the one read in parseBundleParams, or the identifier is lost between
		// bundle and contract.
		result.putString("object", this.objectToReadIdentifier);
		return result;
	}

	@Override
	protected void parseBundleParams(Bundle paramsBundle) {
		this.objectToReadIdentifier = paramsBundle.getString("object");
	}

	public SimpleReadServiceContract(String objectToReadIdentifier) {
		this.objectToReadIdentifier = objectToReadIdentifier;
	}
	
	@Override
	public boolean isValid() {
		// Valid only once an identifier was given, directly or from the bundle.
		return this.objectToReadIdentifier != null;
	}
	
	public String getObjectToReadIdentifier() {
		return this.objectToReadIdentifier;
	}
	
}
