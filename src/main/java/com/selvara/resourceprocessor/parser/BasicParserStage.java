/*
 * Picks the parser for a FetchedData and returns that parser's output. The base stage's process
 * runs first. Data with no stream goes to a new PassThroughParser; otherwise the worker registered
 * in keyToWorkers under the content type does the work.
 */
package com.selvara.resourceprocessor.parser;

import com.selvara.resourceprocessor.fetcher.FetchedData;
import com.selvara.resourceprocessor.parser.worker.PassThroughParser;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStage;
import com.selvara.resourceprocessor.pipeline.stage.StageWorker;

import java.util.Map;

public class BasicParserStage extends BasicStage {
	@Override
	protected Class<?> getExpectedInputClass(){
		return FetchedData.class;
	}

	@Override
	public Object process(Object input, Map<String, Object> extras)
			throws PipelineException {
		super.process(input, extras);
		StageWorker worker=null;
		FetchedData data = (FetchedData) input;
		if (data.getStream() == null) {
			worker = new PassThroughParser();
		} else {
			worker = keyToWorkers.get(data.getContentType());
			if (worker == null) {
				// An unregistered content type ends in an unchecked RuntimeException, not a
				// PipelineException, so callers catching only PipelineException will not catch it.
				throw new RuntimeException("cannot find a worker to parse fetched document with content type: " + data.getContentType());
			}
			
		}
		return worker.process(data, extras);
	}

}
