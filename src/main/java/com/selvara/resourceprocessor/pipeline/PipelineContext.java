/*
 * Runs a BasicPipeline's stages in order for one input, passing each stage's output to the next.
 * The running value and the stage index are this object's state, and execute resets both before it
 * starts.
 */
package com.selvara.resourceprocessor.pipeline;

import com.selvara.logutils.Log;
import com.selvara.resourceprocessor.pipeline.stage.Stage;

import java.util.Locale;
import java.util.Map;

public class PipelineContext {
  private Object currentInput = null;
  private Integer stageIndex = 0;
  private BasicPipeline pipeline = null;
  
  public PipelineContext(BasicPipeline pipeline){
    this.pipeline = pipeline;
  }

  public Object execute(Object in, Map<String, Object> extras) throws PipelineException {
    currentInput = in;
    stageIndex = 0;
    executeCurrentStage(extras);
    return currentInput;
  }

  private void executeCurrentStage(Map<String, Object> extras) throws PipelineException {
    // A null input or a null stage output ends the run: later stages are skipped and null is
    // returned.
    if(currentInput != null) {
      long startTime = System.nanoTime();
      // With no stages registered, index 0 is out of range and the list throws
      // IndexOutOfBoundsException.
      Stage currentStage = pipeline.getStage(stageIndex);
      if(currentStage != null) {
        if(!currentStage.canPerformConcurrently()) {
          // Locking on the class makes every instance of such a stage class, across all pipelines,
          // run one at a time.
          synchronized(currentStage.getClass()) {
        	  currentInput = currentStage.process(currentInput, extras);
          }
        }else{
          currentInput = currentStage.process(currentInput, extras);
        }
      long elapsedTime = (System.nanoTime() - startTime);
        if (Log.LOGGING) {
          // Nanoseconds are divided down to whole milliseconds; for example, 2,750,000 ns is
          // logged as 2 ms.
          Log.i(
            this.getClass().getName(), 
            String.format(
              Locale.ENGLISH,
              "Elapsed time for stage %s;%d;%d;%d ms",
              currentStage.getClass().getName(),
              stageIndex + 1,
              pipeline.getStageCount(),
              elapsedTime / 1000 / 1000
            ));
        }
        stageIndex++;
        if(stageIndex < pipeline.getStageCount()) {
          // Each stage adds one level of recursion.
          executeCurrentStage(extras);
        }
      }
    }
  }

  public final Object getCurrentInput(){
    return currentInput;
  }
}
