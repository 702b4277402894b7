/*
 * Base for service contracts that carry no parameters: it supplies no parameter bundle and reads
 * nothing back from one.
 */
package com.selvara.rest.service.contracts;

import android.content.Intent;
import android.os.Bundle;

import com.selvara.rest.service.ServiceContract;

public abstract class SimpleEmptyServiceContract extends ServiceContract {	
	
	public SimpleEmptyServiceContract() {}
	
	/**
	 * Lets the inherited intent configuration run on creation.
	 */
	public SimpleEmptyServiceContract(Intent intent) {
		this.configureWithIntent(intent);
	}

	@Override
	protected Bundle newBundleParams() {
		return null;
	}

	@Override
	protected void parseBundleParams(Bundle paramsBundle) {
	}

}
