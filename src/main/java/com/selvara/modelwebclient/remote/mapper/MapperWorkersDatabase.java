/*
 * A process-wide registry from model names to mapper workers. Registration and lookup share one
 * synchronized map.
 */
package com.selvara.modelwebclient.remote.mapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton pattern: the mapper worker registered for each model name.
 */
public final class MapperWorkersDatabase {
	/**
	 * A plain HashMap, guarded by the synchronized methods below.
	 */
	private final Map<String, RippleMapperWorker> workers = new HashMap<String, RippleMapperWorker>();

	private MapperWorkersDatabase() {
	}

	private static class SingletonHolder {
		/**
		 * Created by class initialisation on the first getInstance call, which the JVM runs only
		 * once, even across threads.
		 */
		private static final MapperWorkersDatabase INSTANCE = new MapperWorkersDatabase();
	}

	public static final MapperWorkersDatabase getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public final synchronized void registerMapperWorker(String model, RippleMapperWorker worker) {
		// Registering a model a second time replaces its earlier worker.
		this.workers.put(model, worker);
	}

	/**
	 * Null when no worker is registered for the model.
	 */
	public final synchronized RippleMapperWorker getMapperWorkerForModel(String model) {
		return this.workers.get(model);
	}
}
