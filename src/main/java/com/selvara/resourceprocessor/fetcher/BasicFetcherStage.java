/*
 * Picks the worker registered for a request's URI scheme and returns that worker's result
 * unchanged. A bare URI is first wrapped in a ResourceRequest, so the worker always receives a
 * ResourceRequest.
 */
package com.selvara.resourceprocessor.fetcher;

import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStage;
import com.selvara.resourceprocessor.pipeline.stage.StageWorker;

import java.net.URI;
import java.util.Map;

public class BasicFetcherStage
extends BasicStage {
	@Override
	public Object process(Object input, Map<String,Object> extras)  throws PipelineException {
		ResourceRequest urlRequest = null;
		if (input instanceof URI) {
			urlRequest = new ResourceRequest((URI)input);
		} else if (input instanceof ResourceRequest) {
			urlRequest = (ResourceRequest)input;
		} else {
			// Wrong input types and unknown schemes throw RuntimeException, not PipelineException.
			throw new RuntimeException("Invalid input type - expected URI or ResourceRequest");
		}

		StageWorker worker = keyToWorkers.get(urlRequest.getScheme());
		if (worker == null) {
			throw new RuntimeException("cannot find a worker to fetch data with scheme: " + urlRequest.getScheme());
		}
		return worker.process(urlRequest, extras);
	}
}
