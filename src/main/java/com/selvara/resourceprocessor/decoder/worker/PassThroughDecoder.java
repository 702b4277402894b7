/*
 * Stage worker that ignores its input and returns a new empty list each call; BasicDecoderStage
 * uses it when a document lacks data or content type.
 */
package com.selvara.resourceprocessor.decoder.worker;

import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.ArrayList;
import java.util.Map;

/**
 * A decoder with no output
 */
public class PassThroughDecoder extends BasicStageWorker {

	@Override
	public Object process(Object input, Map<String, Object> extras) throws PipelineException {
		return new ArrayList<Object>();
	}
	
}
