/*
 * Checked pipeline exception for decoder failures; DjangoJsonDecoder wraps JSON errors in it so
 * they leave the stage as PipelineException.
 */
package com.selvara.resourceprocessor.decoder;

import com.selvara.resourceprocessor.pipeline.PipelineException;

public class DecoderStageException extends PipelineException {
	private static final long serialVersionUID = 1L;

	public DecoderStageException(Exception e) {
		super(e);
	}
	public DecoderStageException(String msg, Exception e) {
		super(msg, e);
	}
	public DecoderStageException(String msg) {
		super(msg);
	}
}
