/*
 * Merger stage that installs a ContentValuesMerger for every input at construction.
 */
package com.selvara.resourceprocessor.merger;

import com.selvara.resourceprocessor.merger.worker.ContentValuesMerger;

/**
 * Merger stage using ContentValuesMerger by default.
 * 
 */
public class DefaultMergerStage extends BasicMergerStage {

	public DefaultMergerStage() {
		registerDefaultWorkers();
	}

	public void registerDefaultWorkers() {
		// No keys are given, since BasicMergerStage ignores them.
		this.register(new ContentValuesMerger());
	}

}
