/*
 * Base worker that holds its stage only through a weak reference, so getStage returns null before
 * setStage is called or once the stage has been garbage-collected.
 */
package com.selvara.resourceprocessor.pipeline.stage;

import java.lang.ref.WeakReference;

public abstract class BasicStageWorker implements StageWorker {
    private WeakReference<Stage> stage = null;

    public final Stage getStage() {
        return stage != null ? stage.get() : null;
    }

    public final void setStage(Stage stage) {
        this.stage = new WeakReference<Stage>(stage);
    }

    // Preflight Check
    protected void preflightCheck() {
        // Default behaviour is no preflight check
    }
}
