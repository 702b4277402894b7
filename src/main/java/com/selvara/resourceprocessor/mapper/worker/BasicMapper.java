package com.selvara.resourceprocessor.mapper.worker;

import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.mapper.MapperStageException;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.Map;

/**
 * Basic implementation for StageWorker in mapping DecodedResource input as
 * MappedResource output.
 * 
 * <p>
 * Subclass should implement the getMappedResource method. Worker's getMappedResource method could
 * call Mapper stage instance to create mapped resource for many-to-one or
 * many-to-many relation fields. Thus, the Mapper Stage instance determines specific workers
 * according to resource type and performs operation.
 * <p>
 * Worker's getMappedResourceForRelatedObject methods are useful for computing object for "to many
 * relations, for instance a list of DecodedResource instances.
 */
public abstract class BasicMapper extends BasicStageWorker {

	/**
	 * Process input as DecodedResource instance, delegates to the specialized getMappedResource
	 * method, which is an abstract method to be implemented by sub-classes.
	 * 
	 * @param input
	 *            - the intermediate result instance
	 * @param extras
	 *            - extra parameters set used to execute job for this stage
	 * @return the MappedResource built from the input
	 * @throws PipelineException
	 */
	@Override
	public Object process(Object input, Map<String, Object> extras)
			throws PipelineException {
		// Any other input, null included, fails with an unchecked RuntimeException rather than a
		// PipelineException.
		if (!(input instanceof DecodedResource)) {
			throw new RuntimeException(
					"Invalid input type - expected DecodedResource");
		}

		return getMappedResource((DecodedResource) input, extras);
	}

	/**
	 * Returns an instance of MappedResource representing processed domain
	 * objects. This method should be implemented by all sub-classes.
	 * 
	 * @param decodedResource
	 *            - the input decoded data representing data structure
	 * @param extras
	 *            - extra parameters set used to execute job for this stage
	 * @return an instance of MappedResource
	 * @throws MapperStageException
	 */
	public abstract MappedResource getMappedResource(
			DecodedResource decodedResource, Map<String, Object> extras)
			throws MapperStageException;

	/**
	 * Calls Mapper stage to execute a MappedWorker according to
	 * DecodedResource.modelName attribute.
	 * 
	 * @param decodedResource
	 *            - the decoded resource to process
	 * @param extras
	 *            - extra parameters set used to execute job for this stage
	 * @return an instance of MappedResource
	 * @throws MapperStageException
	 */
	public final MappedResource getMappedResourceForRelatedObject(
			DecodedResource decodedResource, Map<String, Object> extras)
			throws MapperStageException {
		try {
			// Dispatch uses the stage, so the worker is picked by the resource's model name. The
			// cast requires a single MappedResource; a collection input would return a List from
			// the stage and fail here with ClassCastException.
			return (MappedResource) this.getStage().process(decodedResource,
					extras);
		} catch (PipelineException e) {
			// Narrows stage failures to MapperStageException, keeping the original as the cause.
			throw new MapperStageException(e);
		}

	}

	/**
	 * Creates an instance of DecodedResource specified by modelName and
	 * identifier (remote identifier represented by attribute
	 * DecodedResource.identifier, sets null as DecodedResource.fields) and then
	 * calls Mapper stage to execute a MappedWorker according to
	 * DecodedResource.modelName attribute.
	 * 
	 * @param modelName
	 *            - the modelName of which an instance should be computed
	 * @param identifier
	 *            - the uuid for the objects being computed
	 * @param extras
	 *            - extra parameters set used to execute job for this stage
	 * @return an instance of MappedResource
	 * @throws MapperStageException
	 */
	public final MappedResource getMappedResourceForRelatedObject(
			String modelName, String identifier, Map<String, Object> extras)
			throws MapperStageException {
		// Only the model name and identifier are set. The worker registered for modelName must
		// accept null fields.
		DecodedResource decodedResource = new DecodedResource();
		decodedResource.setIdentifier(identifier);
		decodedResource.setModelName(modelName);
		decodedResource.setFields(null);

		try {
			return (MappedResource) this.getStage().process(decodedResource,
					extras);
		} catch (PipelineException e) {
			throw new MapperStageException(e);
		}

	}

}
