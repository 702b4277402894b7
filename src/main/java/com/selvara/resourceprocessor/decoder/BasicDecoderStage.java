package com.selvara.resourceprocessor.decoder;

import com.selvara.resourceprocessor.decoder.worker.PassThroughDecoder;
import com.selvara.resourceprocessor.parser.ParsedDocument;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStage;
import com.selvara.resourceprocessor.pipeline.stage.StageWorker;

import java.util.Map;

/**
 * A basic implementation of a decoder stage. Implements a simple router to workers
 * based on content type.
 */
public class BasicDecoderStage extends BasicStage {

	/**
	 * The expected input class is the parsed document.
	 */
	@Override
	protected Class<?> getExpectedInputClass() {
		return ParsedDocument.class;
	}

	@Override
	public Object process(Object input, Map<String, Object> extras) throws PipelineException {
		// Base stage handling runs before the cast below, so it sees the raw input.
		super.process(input, extras);
		ParsedDocument doc = (ParsedDocument) input;
		StageWorker worker;
		// A document with no data or no content type yields an empty list instead of a lookup.
		if (doc.getData() == null || doc.getContentType() == null) {
			worker = new PassThroughDecoder();
		}
		else {
			worker = keyToWorkers.get(doc.getContentType());
			// An unregistered content type fails with a RuntimeException, not a PipelineException.
			if (worker == null) {
				throw new RuntimeException("cannot find a worker to parse data with content type: " + doc.getContentType());
			}
		}
		return worker.process(doc, extras);
	}
	
	
}
