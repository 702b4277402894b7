package com.selvara.resourceprocessor.parser.worker;

import com.selvara.resourceprocessor.fetcher.FetchedData;
import com.selvara.resourceprocessor.parser.ParsedDocument;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.Map;

/**
 * This is an implementation of {@link StageWorker}. It is in charge of creating
 * an empty {@link ParsedDocument} whose content type equals to {@link FetchedData}'s
 * one.
 * 
 */
public class PassThroughParser extends BasicStageWorker {

  /**
   * Used when the fetched data has no stream. The content type is kept, so it still reaches the
   * next stage.
   */
  @Override
  public Object process(Object in, Map<String, Object> extras)
      throws PipelineException {
    FetchedData data = (FetchedData) in;
    ParsedDocument out = new ParsedDocument();
    out.setContentType(data.getContentType());
    // The document itself is non-null, so the pipeline does not stop here.
    out.setData(null);
    return out;
  }

}
