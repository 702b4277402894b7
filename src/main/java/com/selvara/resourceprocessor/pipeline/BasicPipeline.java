/*
 * Keeps stages in a list in add order, plus a map from tag to stage. execute hands the pipeline to
 * a new PipelineContext, which walks the list by index.
 */
package com.selvara.resourceprocessor.pipeline;

import com.selvara.resourceprocessor.pipeline.stage.Stage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicPipeline implements Pipeline {
  private final List<Stage> registeredStages = new ArrayList<Stage>();
  private final Map<String, Stage> tagToStages = new HashMap<String, Stage>();

  public void add(Stage stage, String tag) {
    if(tag != null) {
      Stage stageWithSameTag = tagToStages.get(tag);
      if(stageWithSameTag != null) {
        // A repeated tag puts the new stage at the old stage's list position, keeping order and
        // count. For example, adding A with tag t, then B, then C with tag t leaves [C, B].
        Collections.replaceAll(this.registeredStages, stageWithSameTag, stage);
      }else{
        this.registeredStages.add(stage);
      }
      this.tagToStages.put(tag, stage);
    }else{
      // Untagged stages are only appended, so getStage(String) cannot find them.
      this.registeredStages.add(stage);
    }
  }

  public void add(Stage... stages) {
    for(Stage stage : stages) {
      add(stage, null);
    }
  }

  public Stage getStage(int index) {
    return this.registeredStages.get(index);
  }

  public Stage getStage(String tag) {
    return this.tagToStages.get(tag);
  }

  public int getStageCount() {
    return this.registeredStages.size();
  }

  public Object execute(Object in, Map<String, Object> extras) throws PipelineException {
    // Each call gets a new context, so the running input and stage index live there rather than in
    // this object.
    PipelineContext context = new PipelineContext(this);
    return context.execute(in, extras);
  }

}
