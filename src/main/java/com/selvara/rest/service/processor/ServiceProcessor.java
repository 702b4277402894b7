/*
 * Base for processors that run one unit of work for a service and keep its outcome, a result, a
 * success flag and an error object, which subclasses set in process.
 */
package com.selvara.rest.service.processor;

import android.app.Service;
import android.content.Intent;

public abstract class ServiceProcessor {

	protected Intent intent = null;
	protected Object lastResult = null;
	protected boolean success = false;
	protected Object lastError = null;

	protected Service service = null;
	
	public ServiceProcessor(Intent intent, Service service) {
		this.intent = intent;
		this.service = service;
	}
	
	public abstract void process();
	
	public final Object getLastResult() {
		return this.lastResult;
	}

	public final boolean isSuccess() {
		return this.success;
	}
	
	public final Object getLastError() {
		return this.lastError;
	}
	
}
