package com.selvara.resourceprocessor.mapper;

import com.selvara.resourceprocessor.pipeline.PipelineException;

/**
 * Thrown by mapper workers. BasicMapper wraps any PipelineException from a nested stage call in
 * this type, so mapping methods declare only this exception.
 */
public class MapperStageException extends PipelineException {

	private static final long serialVersionUID = 1L;

	/** Construct a new Exception with specified Exception cause */
	public MapperStageException(final Exception exception) {
		super(exception);
	}

	/**
	 * Construct a new Exception with message and specified cause.
	 */
	public MapperStageException(final String detailMessage,
			final Exception exception) {
		super(detailMessage, exception);
	}

	/** Construct a new exception with message. */
	public MapperStageException(final String detailMessage) {
		super(detailMessage);
	}

}
