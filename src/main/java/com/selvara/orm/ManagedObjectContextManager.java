/*
 * Hands out one ManagedObjectContext per data-model authority on each thread: the instance comes
 * from a ThreadLocal, and getManagedObjectContext reuses the context stored under
 * dataModel.getAuthority() or builds one on the application context. Reuse hits and misses go into
 * static counters shared by all threads and are reported by stats.
 */
package com.selvara.orm;

import android.content.Context;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ManagedObjectContextManager {
	
	/**
	 * Keys are held weakly, so an entry can vanish once its authority string is no longer strongly
	 * reachable elsewhere, and the next request then builds a fresh context.
	 */
	private final Map<String, ManagedObjectContext> dataModelToMoc = new WeakHashMap<String, ManagedObjectContext>();
	
	private static ThreadLocal<ManagedObjectContextManager> THREAD_LOCAL = new ThreadLocal<ManagedObjectContextManager>() {
	    @Override
	    protected ManagedObjectContextManager initialValue() {
	        return new ManagedObjectContextManager();
	    }
	};
	
	public static ManagedObjectContextManager getInstance() {
		return THREAD_LOCAL.get();
	}
	
	public ManagedObjectContextManager() {	}
	
	private static final AtomicInteger reusabilityHit = new AtomicInteger();
	private static final AtomicInteger reusabilityMiss = new AtomicInteger();
	
	public ManagedObjectContext getManagedObjectContext(Context context, DataModel dataModel) {
		ManagedObjectContext moc = this.dataModelToMoc.get(dataModel.getAuthority());
		if (moc == null) {
			reusabilityMiss.incrementAndGet();
			moc = new ManagedObjectContext(context.getApplicationContext(), dataModel);
			this.dataModelToMoc.put(dataModel.getAuthority(), moc);
		} else {
			reusabilityHit.incrementAndGet();
		}
		return moc;
	}
	
	
	/**
	 * E.g. 9 reuses and 1 creation give 10 requests and 90.00 %; with no requests the ratio stays
	 * 0.
	 */
	public static String stats() {
		Integer cacheRequests = reusabilityHit.get() + reusabilityMiss.get();
		float hitRatio = 0.0f;
		if (cacheRequests > 0) {
			hitRatio = reusabilityHit.get() / (float)(cacheRequests);
		}
		return String.format(Locale.ENGLISH, "ManagedObjectContextManager: %d getManagedObjectContext requests, %.2f %% reusability hit ratio", cacheRequests, hitRatio * 100.0f);
	}
	
}
