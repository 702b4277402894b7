/*
 * Base stage that maps string keys to workers and checks the input type. The base process rejects
 * inputs that are not instances of getExpectedInputClass, which defaults to Object, and otherwise
 * returns null. register points the worker back at this stage and maps it under each key;
 * registering a key again replaces its earlier worker.
 */
package com.selvara.resourceprocessor.pipeline.stage;

import com.selvara.resourceprocessor.pipeline.PipelineException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The input must be an instance of the expected class or of one of its subclasses.
 */
public abstract class BasicStage implements Stage {

	/**
	 * Each key maps to one worker, but one worker may sit under several keys.
	 */
	protected final Map<String, StageWorker> keyToWorkers = new HashMap<String, StageWorker>();
	
	protected Class<?> getExpectedInputClass() {
		return Object.class;
	}

	@Override
	public Object process(Object input, Map<String, Object> extras)	throws PipelineException {
		if(!this.getExpectedInputClass().isInstance(input)) {
			// A type mismatch is raised as an unchecked RuntimeException, not as a
			// PipelineException.
			throw new RuntimeException(this.getClass().getName() + ": Invalid input, got " + input.getClass().getName() + " while expecting " + this.getExpectedInputClass().getName());
		}
		
		return null;
	}

	public void register(StageWorker worker, String ... keys) {
		worker.setStage(this);
		
		for(String key : keys) {
			this.keyToWorkers.put(key, worker);
		}
	}

	public void unregister(String ... keys) {
		for(String key: keys) {
			this.keyToWorkers.remove(key);
		}
	}

	@Override
	public void unregister(StageWorker... workers) {
		List<StageWorker> workersToUnregister = Arrays.asList(workers);
		Set<String> keysToRemove = new HashSet<String>();
		
		// Keys are gathered first and removed in a second loop, because removing from the map
		// while iterating its entrySet this way would throw ConcurrentModificationException.
		for(Map.Entry<String, StageWorker> entry: this.keyToWorkers.entrySet()) {
			if(workersToUnregister.contains(entry.getValue())) {
				keysToRemove.add(entry.getKey());
			}
		}
		
		for(String key: keysToRemove) {
			this.keyToWorkers.remove(key);
		}
	}
	
	public boolean canPerformConcurrently() {
		return true;
	}
}
