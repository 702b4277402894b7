/*
 * Maps intent actions to request builders and, optionally, to processor subclasses, then builds a
 * processor for each incoming intent. canHandle reports whether a builder is registered for the
 * action. getProcessor builds the request with that builder. It then creates the registered
 * subclass through reflection, or a plain ResourceServiceProcessor when none is registered, and
 * passes on the factory's pipeline tag.
 */
package com.selvara.rest.service.processor;

import android.app.Service;
import android.content.Intent;

import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.rest.service.requestbuilders.RequestBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class ResourceServiceProcessorFactory implements ServiceProcessorFactory {

	private final Map<String, RequestBuilder> buildersRegistry = new HashMap<String, RequestBuilder>();
	private final Map<String, Class<? extends ResourceServiceProcessor>> customProcessorsRegistry = new HashMap<String, Class<? extends ResourceServiceProcessor>>();
	
	private String pipelineTag = null;
	
	public ResourceServiceProcessorFactory(String pipelineTag) {
		this.pipelineTag = pipelineTag;
	}
	
	public void register(RequestBuilder builder, String...actions) {
		for (String action : actions) {
			// Registering an action again replaces its earlier builder.
			this.buildersRegistry.put(action, builder);
		}
	}
	
	public void registerCustomProcessor(Class<? extends ResourceServiceProcessor> processor, String...actions) {
		for (String action : actions) {
			// A custom processor is used only when a builder is also registered for the same
			// action.
			this.customProcessorsRegistry.put(action, processor);
		}
	}
	
	@Override
	public final boolean canHandle(Intent intent) {
		return this.buildersRegistry.keySet().contains(intent.getAction());
	}

	@Override
	public final ServiceProcessor getProcessor(Intent intent, Service service) {
		ServiceProcessor result = null;
		
		RequestBuilder requestBuilder = this.buildersRegistry.get(intent.getAction());
		// Returns null when no builder matches the action.
		if (requestBuilder!=null) {
			ResourceRequest request = requestBuilder.build(intent);
	
			Class<?> customClass = this.customProcessorsRegistry.get(intent.getAction());
			if (customClass!=null) {
				Constructor<?> customClassConstructor;
				try {
					// Subclasses must expose a public constructor taking exactly Intent,
					// ResourceRequest, Service and String, in that order.
					customClassConstructor = customClass.getConstructor(Intent.class, ResourceRequest.class, Service.class, String.class);
					result = (ServiceProcessor) customClassConstructor.newInstance(intent, request, service, this.pipelineTag);
				} catch (NoSuchMethodException e) {
					// Reflection failures are rethrown unchecked, keeping only the message.
					throw new RuntimeException(e.getLocalizedMessage());
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e.getLocalizedMessage());
				} catch (InstantiationException e) {
					throw new RuntimeException(e.getLocalizedMessage());
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e.getLocalizedMessage());
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e.getLocalizedMessage());
				}
				
			} else {
				result = new ResourceServiceProcessor(intent, request, service, this.pipelineTag);
			}
		}

		return result;
	}

}
