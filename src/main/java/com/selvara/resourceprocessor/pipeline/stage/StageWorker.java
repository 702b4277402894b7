/*
 * Contract for a worker that processes an input with extras and is told which stage owns it.
 */
package com.selvara.resourceprocessor.pipeline.stage;

import com.selvara.resourceprocessor.pipeline.PipelineException;

import java.util.Map;

public interface StageWorker {
	Object process(Object input, Map<String, Object> extras) throws PipelineException;
	void setStage(final Stage stage);
}
