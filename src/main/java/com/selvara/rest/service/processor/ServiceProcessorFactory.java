/*
 * Contract for deciding whether an intent is supported and for creating a processor for it.
 */
package com.selvara.rest.service.processor;

import android.app.Service;
import android.content.Intent;

public interface ServiceProcessorFactory {

	public boolean canHandle(Intent intent);
	
	public ServiceProcessor getProcessor(Intent intent, Service service);
	
}
