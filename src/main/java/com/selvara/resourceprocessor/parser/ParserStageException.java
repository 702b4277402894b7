package com.selvara.resourceprocessor.parser;

import com.selvara.resourceprocessor.pipeline.PipelineException;

/**
 * This is a wrapper for all parser-related errors so that user only need to
 * catch this ParserStageException on top of PipelineException
 * 
 */
public class ParserStageException extends PipelineException {

  private static final long serialVersionUID = 1L;

  /**
   * Wraps the underlying JSON, SAX, IO or configuration exception as the cause.
   */
  public ParserStageException(Exception e) {
    super(e);
  }

  public ParserStageException(String detailMessage, Exception exception) {
    super(detailMessage, exception);
  }

  public ParserStageException(String detailMessage) {
    super(detailMessage);
  }

}
