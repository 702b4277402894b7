package com.selvara.resourceprocessor.merger;

import com.selvara.resourceprocessor.pipeline.PipelineException;

/**
 * Raised for merger stage failures, with the same three constructor forms as MapperStageException.
 */
public class MergerStageException extends PipelineException {

	private static final long serialVersionUID = 1L;

	/** Construct a new Exception with specified Exception cause */
	public MergerStageException(final Exception exception) {
		super(exception);
	}

	/**
	 * Construct a new Exception with message and specified cause.
	 */
	public MergerStageException(final String detailMessage,
			final Exception exception) {
		super(detailMessage, exception);
	}

	/** Construct a new exception with message. */
	public MergerStageException(final String detailMessage) {
		super(detailMessage);
	}

}
