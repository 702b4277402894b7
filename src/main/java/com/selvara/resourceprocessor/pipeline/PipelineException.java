/*
 * Checked exception that stages and workers throw to abort a pipeline run, built from a message, a
 * cause or both.
 */
package com.selvara.resourceprocessor.pipeline;

public class PipelineException extends Exception {
  private static final long serialVersionUID = 1L;

  public PipelineException() {
  }
  
  public PipelineException(String detailMessage, Exception exception) {
    super(detailMessage, exception);
  }

  public PipelineException(String detailMessage) {
    super(detailMessage);
  }

  public PipelineException(Exception e) {
    super(e);
  }

}
