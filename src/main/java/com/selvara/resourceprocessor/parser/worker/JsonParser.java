/*
 * Reads a FetchedData stream into text and turns it into the first JSON value that org.json's
 * JSONTokener finds. The result is wrapped in a ParsedDocument that keeps the fetched content
 * type. JSON and I/O errors are rethrown as ParserStageException.
 */
package com.selvara.resourceprocessor.parser.worker;

import com.selvara.resourceprocessor.fetcher.FetchedData;
import com.selvara.resourceprocessor.parser.ParsedDocument;
import com.selvara.resourceprocessor.parser.ParserStageException;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * This is an implementation of {@link StageWorker}. It is in charge of parsing Json InputStream
 * from {@link FetchedData} into the JSON value read by a JSONTokener.
 * 
 */
public class JsonParser extends BasicStageWorker {
  @Override
  public Object process(Object in, Map<String, Object> extras) throws PipelineException {
    FetchedData data = (FetchedData) in;
    Object jsonData = null;
    try{
      // The stream is decoded with the platform default charset. readLine drops line terminators,
      // and the lines are joined with nothing between them.
      BufferedReader streamReader = new BufferedReader(new InputStreamReader(data.getStream()));
      StringBuilder responseStrBuilder = new StringBuilder();
      String input;
      while ((input = streamReader.readLine()) != null) {
        responseStrBuilder.append(input);
      }
      // nextValue returns a JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL,
      // depending on the first token. It reads only that one value, so any text after it is not
      // checked.
      jsonData = new JSONTokener(responseStrBuilder.toString()).nextValue();
    }catch(JSONException e){
      throw new ParserStageException(e);
    }catch(IOException e){
      throw new ParserStageException(e);
    }

    ParsedDocument out = new ParsedDocument();
    out.setContentType(data.getContentType());
    out.setData(jsonData);

    return out;

  }
}
