/*
 * Checked pipeline error that the fetch workers use to wrap failed opens, failed requests and
 * empty HTTP responses.
 */
package com.selvara.resourceprocessor.fetcher;

import com.selvara.resourceprocessor.pipeline.PipelineException;

public class FetcherStageException 
extends PipelineException {
	private static final long serialVersionUID = 1L;

	public FetcherStageException(Exception exception) {
		super(exception);
	}
	
    public FetcherStageException(String message, Exception exception) {
        super (message, exception);
    }

    public FetcherStageException(String message) {
        super (message);
    }
}
