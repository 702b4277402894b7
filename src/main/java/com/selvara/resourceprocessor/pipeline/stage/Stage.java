package com.selvara.resourceprocessor.pipeline.stage;

import com.selvara.resourceprocessor.pipeline.PipelineException;

import java.util.Map;

public interface Stage {
    /**
     * @param input
     * @param extras
     * @return the resulting instance of the type expected in the output
     */
    Object process(Object input, Map<String, Object> extras) throws PipelineException;

    /**
     * Each key routes to a single worker, and a repeated key replaces the previous one.
     */
    void register(final StageWorker worker, String ... keys);

    void unregister(final String ... keys);

    /**
     * Removes every key currently routed to any of the given workers.
     */
    void unregister(final StageWorker ... workers);

    /**
     * Can the stage be executed concurrently in the pipeline while still operating from another point in the pipeline
     * @return true if concurrent
     */
    boolean canPerformConcurrently();
}
