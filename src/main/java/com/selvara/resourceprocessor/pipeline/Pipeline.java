package com.selvara.resourceprocessor.pipeline;

import com.selvara.resourceprocessor.pipeline.stage.Stage;

import java.util.Map;

/**
 * 
 * This interface aims at representing where each input data is processed Each
 * input data is processed by acting upon {@link PipelineContext}, naturally
 * registered modules should implement {@link Stage} Registered stages are
 * processed in the same order as the registration performed through
 * {@link #add(Stage, String)} or {@link #add(Stage...)}
 * 
 */
public interface Pipeline {
  /**
   * Manages the registration of Modules within this pipeline.
   * 
   * @param stage
   *          is the Stage to be registered.
   * @param tag
   *          is an optional parameter allowing performing lookup on Stage. A
   *          stage added with an already used tag replaces the stage
   *          previously registered with that tag. Tag are meant to be unique.
   *          {@link #getStage(String)}
   */
  public void add(Stage stage, String tag);

  /**
   * A calling equivalent to {@link #add(Stage, String)} with null tag.
   * 
   * @param stages
   *          to be registered.
   */
  public void add(Stage... stages);

  /**
   * 
   * @return the registered {@link Stage} located at specified index.
   */
  public Stage getStage(int index);

  /**
   * 
   * @return the registered {@link Stage} located at specified tag.
   */
  public Stage getStage(String tag);

  /**
   * Gives information of how many {@link Stage} are registered.
   * 
   * @return number of registered {@link Stage}
   */
  public int getStageCount();

  /**
   * Starts a processing upon each registered {@link Stage}. The output of a
   * {@link Stage} is set as input of the following registered {@link Stage}.
   * 
   * @param in
   *          is the first stage input
   * @param extras
   *          represent parameter used by different steps.
   * @return the output of the last {@link Stage} in the pipeline.
   */
  public Object execute(Object in, Map<String, Object> extras)
      throws PipelineException;
}
