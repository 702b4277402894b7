package com.selvara.resourceprocessor.merger;

import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStage;
import com.selvara.resourceprocessor.pipeline.stage.StageWorker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Basic implementation of MergerStage.
 * <p>
 * This implementation considers only one merger instance which is registered for
 * all contentTypes.
 * 
 */
public class BasicMergerStage extends BasicStage {

	/**
	 * One worker serves every input. It stays null until register is called, so process throws
	 * NullPointerException before that.
	 */
	protected StageWorker mergerWorker = null;

	/**
	 * Returns MappedResource as expected input class
	 * 
	 * @return MappedResource
	 */
	@Override
	protected Class<?> getExpectedInputClass() {
		return MappedResource.class;
	}

	/**
	 * Passes the input, or each item of an input collection, to the registered
	 * merger worker.
	 * 
	 * @param input
	 *            - the intermediate result
	 * @param extras
	 *            - extra parameters set used to execute job for this stage
	 * @return the worker's result, or a list of the worker's results for a
	 *         collection input
	 */
	@Override
	public Object process(Object input, Map<String, Object> extras)
			throws PipelineException {

		// No type check here: items go to the worker unchanged, and results keep input order.
		if (input instanceof Collection) {
			// process each item
			Collection inputCollection = (Collection) input;
			List<Object> outputCollection = new ArrayList<Object>();
			for (Object item : inputCollection)
				outputCollection
						.add(mergerWorker.process(item, extras));

			return outputCollection;
		} else
			return mergerWorker.process(input, extras);
	}

	/**
	 * Always register worker for all keys
	 * 
	 * @param worker
	 *            - the worker to be register
	 * @param keys
	 *            - ignored, the worker is used for all keys
	 */
	@Override
	public void register(StageWorker worker, String... keys) {
		// Keys are ignored, and each call replaces the previously registered worker.
		mergerWorker = worker;
	}

	/**
	 * Do nothing for this implementation
	 */
	@Override
	public void unregister(String... keys) {

	}

	/**
	 * Returns false for all given MappedResource input
	 */
	public boolean expectedInCache(MappedResource mappedResource) {
		// Always false, whatever the input.
		return false;
	}

}
