package com.selvara.resourceprocessor.mapper;

import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.mapper.worker.PassThroughMapper;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStage;
import com.selvara.resourceprocessor.pipeline.stage.StageWorker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Basic implementation for a mapper stage. This stage:
 * <ol>
 * <li>takes DecodedResource instances as input</li>
 * <li>map data</li>
 * <li>return the mapped result of the worker registered for the model name</li>
 * </ol>
 */
public class BasicMapperStage extends BasicStage {

	/**
	 * Return class expected for input instances.
	 * 
	 * @return DecodedResource
	 */
	@Override
	protected Class<?> getExpectedInputClass() {
		return DecodedResource.class;
	}

	/**
	 * Process input and maps data to domain object.
	 * 
	 * @param input
	 *            - the input DecodedResource, or a collection of them
	 * @return the mapped result, or a list of mapped results for a collection
	 *         input
	 */
	@Override
	public Object process(Object input, Map<String, Object> extras)
			throws PipelineException {

		// Each element of a collection input must be a DecodedResource, or the cast throws
		// ClassCastException. Results keep input order, one per item, and an empty collection
		// yields an empty list.
		if (input instanceof Collection) {
			Collection inputCollection = (Collection) input;
			List<Object> outputCollection = new ArrayList<Object>();
			for (Object item : inputCollection)
				outputCollection.add(processDecodedResource(
						(DecodedResource) item, extras));

			return outputCollection;
		} else {
			// A single input is mapped and returned as is, not wrapped in a list.
			return processDecodedResource((DecodedResource) input, extras);

		}
	}

	/**
	 * Process DecodedResource instance. Looks up for a suitable worker in
	 * keyToWorkers Map, or uses PassThroughMapper if none were found, and
	 * returns this worker's process result.
	 * 
	 * @param decodedResource
	 *            - the decoded resource to process
	 * @param extras
	 * @return
	 * @throws PipelineException
	 */
	public Object processDecodedResource(DecodedResource decodedResource,
			Map<String, Object> extras) throws PipelineException {

		// Workers are selected by the resource's model name, so registration keys must match the
		// model names the decoder sets.
		StageWorker worker = keyToWorkers.get(decodedResource.getModelName());

		// use a passthrough mapper by default:
		if (worker == null)
			worker = new PassThroughMapper();

		// The fallback is built afresh for each unmatched resource and is never added to
		// keyToWorkers.
		return worker.process(decodedResource, extras);
	}
}
