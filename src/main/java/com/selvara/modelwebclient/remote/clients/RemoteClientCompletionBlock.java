/*
 * Callback that receives a remote call's result data or its RippleError.
 */
package com.selvara.modelwebclient.remote.clients;

import com.selvara.modelwebclient.remote.arraycontrollers.RippleError;

public interface RemoteClientCompletionBlock {
	public void onComplete(Object data, RippleError error);
}
