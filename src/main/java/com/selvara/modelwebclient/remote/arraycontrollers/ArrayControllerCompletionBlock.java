/*
 * Receives the result of a list or fetch: the objects, or null together with the error.
 */
package com.selvara.modelwebclient.remote.arraycontrollers;

/**
 * Callback for an array controller's list or fetch, receiving the objects and a RippleError.
 */
public interface ArrayControllerCompletionBlock {
	public void onComplete(Object data, RippleError error);
}
