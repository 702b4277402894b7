/*
 * Caches managed objects by content Uri and keeps each cached one current. Caching an object
 * registers one ContentObserver for its Uri, and a change notification reloads the object through
 * QuerySet.refreshManagedObject, evicting and detaching it when the reload fails. Lookups check
 * the cache first, then fetch through a QuerySet built from the Uri and cache the result; inserts,
 * updates and deletes go through the ContentResolver or a QuerySet. A small state machine drives
 * the lifecycle: while stopped, notified Uris are collected and replayed on restart. Destroying
 * unregisters every observer and empties the cache, after which each method guarded by
 * assertOnDestroyed throws IllegalStateException.
 */
package com.selvara.orm;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.selvara.orm.internals.StateMachine;
import com.selvara.orm.models.ManagedObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ManagedObjectContext {
	
	/**
	 * Lifecycle states; the constructor wires STARTED and STOPPED to each other and both to
	 * DESTROYED, and the machine begins in STARTED.
	 */
	private enum STATE {
		STARTED,
		STOPPED,
		DESTROYED
	}
	
	private enum EVENT {
		DID_START,
		DID_STOP,
		DID_DESTROY
	}
	
	// cache stats
	private int cacheHit = 0;
	private int cacheMiss = 0;
	// context
	private Context context = null;
	// data model managed by this context
	private DataModel dataModel = null;
	// cache for managed objects managed by this context
	private Map<Uri, ManagedObject> managedObjects = null;
	// content observers for this context
	private final Map<Uri, ManagedObjectContentObserver> managedObjectObservers = new HashMap<Uri, ManagedObjectContentObserver>();
	// weak ref to itself
	private WeakReference<ManagedObjectContext> weakRef = null;
	// handler
	private Handler handler = null;
	// the state machine
	private StateMachine stateMachine = null;
	// whether the context is started
	private boolean started = false;
	
	// the pending uris during a stop
	private Set<Uri> pendingUris = null;
	
	/**
	 * Only the two DESTROYED transitions carry a handler, and both run onDestroy; start and stop
	 * do their work in stateMachineListener instead, which is attached here before any event can
	 * be processed.
	 */
	public ManagedObjectContext(Context context, DataModel dataModel) {
		this.context = context;
		this.dataModel = dataModel;
		this.managedObjects = new HashMap<Uri, ManagedObject>();			
		this.handler = new Handler();
		this.stateMachine = new StateMachine(STATE.STARTED.toString());
		this.stateMachine.setListener(this.stateMachineListener);
		// start <-> stop
		stateMachine.addTransition(STATE.STARTED.toString(), STATE.STOPPED.toString(), EVENT.DID_STOP.toString(), null);
		stateMachine.addTransition(STATE.STOPPED.toString(), STATE.STARTED.toString(), EVENT.DID_START.toString(), null);
		// destroy
		stateMachine.addTransition(STATE.STARTED.toString(), STATE.DESTROYED.toString(), EVENT.DID_DESTROY.toString(), new StateMachine.StateMachineTransitionHandler() {
			@Override
			public void handleEvent(StateMachine sm, String srcState, String trgState, String event, Map<String, Object> extras) {
				onDestroy();
			}
		});
		stateMachine.addTransition(STATE.STOPPED.toString(), STATE.DESTROYED.toString(), EVENT.DID_DESTROY.toString(), new StateMachine.StateMachineTransitionHandler() {
			@Override
			public void handleEvent(StateMachine sm, String srcState, String trgState, String event, Map<String, Object> extras) {
				onDestroy();
			}
		});
	}
	
	/**
	 * Runs the same teardown when the context is collected without destroy, unregistering its
	 * observers from the resolver; the static observer class and the weak reference are what let
	 * the context become collectable.
	 */
	@Override
	protected void finalize() throws Throwable {
		Log.i(this.getClass().getName(), "finalized " + this);
		this.onDestroy();
		super.finalize();
	}
	
	/**
	 * Teardown shared by both DESTROYED transitions and finalize: observers are unregistered
	 * before the map holding them is cleared, then the cache is emptied; with pendingUris cleared,
	 * a late notification on a destroyed context falls through to the warning in onChange.
	 */
	private void onDestroy() {
		// unregister observers
		for (ManagedObjectContentObserver obs : managedObjectObservers.values()) {
			this.context.getContentResolver().unregisterContentObserver(obs);
		}
		managedObjectObservers.clear();
		// clear cache
		managedObjects.clear();
		this.weakRef = null;
		this.pendingUris = null;
	}
	
	/**
	 * The started flag keeps repeated start or stop calls from sending the same event twice in a
	 * row; a stop followed by a start is what replays the Uris collected in between.
	 */
	public void start() {
		if (!started) {
			started = true;
			this.stateMachine.processEvent(EVENT.DID_START.toString(), null);
		}
	}
	
	public void stop() {
		if (started) {
			started = false;
			this.stateMachine.processEvent(EVENT.DID_STOP.toString(), null);
		}
	}
	
	/**
	 * Sends DID_DESTROY only while not yet destroyed, so destroy works from STARTED or STOPPED and
	 * a second call does nothing.
	 */
	public void destroy() {
		if (started) {
			started = false;
		}
		if (!this.stateMachine.getState().equals(STATE.DESTROYED.toString())) {
			this.stateMachine.processEvent(EVENT.DID_DESTROY.toString(), null);
		}
	}
	
	/**
	 * Built lazily and shared by every observer this context registers, so observers hold the
	 * context only weakly; onDestroy drops it.
	 */
	public WeakReference<ManagedObjectContext> getWeakRef() {
		if (weakRef == null) {
			weakRef = new WeakReference<ManagedObjectContext>(this);
		}
		return weakRef;
	}
	
	public Context getContext() {
		return this.context; 
	}
	
	public DataModel getDataModel() {
		return this.dataModel;
	}
	
	
	
	public ManagedObject getFromCache(Uri objectUri) {
		assertOnDestroyed();
		return managedObjects.get(objectUri);
	}
	
	/**
	 * Registers at most one observer per Uri, without descendant notifications, then stores mo,
	 * replacing any object already cached under that Uri.
	 */
	public void cache(ManagedObject mo) {
		assertOnDestroyed();
		Uri uri = mo.getUri();
		ManagedObjectContentObserver obs = managedObjectObservers.get(uri);
		if (obs == null) {
			obs = new ManagedObjectContentObserver(this.handler, this.getWeakRef(), uri);
			this.context.getContentResolver().registerContentObserver(uri, false, obs);
			managedObjectObservers.put(uri, obs);
		}
		managedObjects.put(uri, mo);
	}
	
	public ManagedObject getObject(Uri objectUri) {
		assertOnDestroyed();
		return this.getObject(objectUri, true);
	}
	
	/**
	 * With useCache the cache is tried first and a hit or miss counted; on a miss, or without
	 * useCache, the row is fetched and, if found, cached and watched. A missing row returns null
	 * and is not cached.
	 */
	private ManagedObject getObject(Uri objectUri, boolean useCache) {
		ManagedObject mo = null;
		if (useCache) {
			mo = this.getFromCache(objectUri);
			if (mo != null) {
				this.cacheHit++;
			} else {
				this.cacheMiss++;
			}
		}
		if (mo == null) {
			String entityName = objectUri.getPathSegments().get(0);
			QuerySet qs = new QuerySet(this, this.dataModel.getEntity(entityName));
			mo = qs.get(ContentUris.parseId(objectUri));
			if (mo != null) {
				this.cache(mo);
			}
		}
		return mo;
	}
	
	public QuerySet getObjects(Entity entity) {
		assertOnDestroyed();
		return new QuerySet(this, entity);
	}
	
	public QuerySet getObjects(String entityName) {
		assertOnDestroyed();
		return new QuerySet(this, this.dataModel.getEntity(entityName));
	}
	
	/**
	 * Same lookup as the single-object version, but one QuerySet per entity name is built and
	 * reused across the loop. A null collection gives an empty list.
	 */
	private Collection<ManagedObject> getObjects(Collection<Uri> uriCollection, boolean useCache) {
		assertOnDestroyed();
		List<ManagedObject> managedObjects;
		if (uriCollection == null) {
			managedObjects = new ArrayList<ManagedObject>();
		} else {
			managedObjects = new ArrayList<ManagedObject>(uriCollection.size());
			Map<String, QuerySet> querySetToEntityName = new HashMap<String, QuerySet>();
			for (Uri objectUri : uriCollection) {
				ManagedObject mo = null;
				if (useCache) {
					mo = this.getFromCache(objectUri);
					if (mo != null) {
						this.cacheHit++;
					} else {
						this.cacheMiss++;
					}
				}
				if (mo == null) {
					String entityName = objectUri.getPathSegments().get(0);
					QuerySet qs;
					if (querySetToEntityName.containsKey(entityName)) {
						qs = querySetToEntityName.get(entityName);
					} else {
						qs = new QuerySet(this, this.dataModel.getEntity(entityName));
						querySetToEntityName.put(entityName, qs);
					}
					mo = qs.get(ContentUris.parseId(objectUri));
					if (mo != null) {
						this.cache(mo);
					}
				}
				// A Uri whose row is not found still adds a null entry, so the result keeps one
				// element per input Uri, in input order.
				managedObjects.add(mo);
			}
		}
		return managedObjects;
	}
	
	public Collection<ManagedObject> getObjects(Collection<Uri> uriCollection) {
		assertOnDestroyed();
		return this.getObjects(uriCollection, true);
	}
	
	/**
	 * The Uri returned by the resolver is looked up like any other, so the new row is read back,
	 * cached and watched, and counts as a cache miss.
	 */
	public ManagedObject insertObject(Entity entity, ContentValues values) {
		assertOnDestroyed();
		Uri objectUri = this.context.getContentResolver().insert(entity.getUri(), values);
		return this.getObject(objectUri);
	}
	
	/**
	 * Nothing is returned or cached; the new rows are reachable only through later queries.
	 */
	public void insertObjects(Entity entity, ContentValues[] listOfcontentValues) {
		assertOnDestroyed();
		this.context.getContentResolver().bulkInsert(entity.getUri(), listOfcontentValues);
	}
	
	public ManagedObject insertObject(String entityName, ContentValues values) {
		assertOnDestroyed();
		return this.insertObject(this.dataModel.getEntity(entityName), values);
	}
	
	/**
	 * Writes all values of mo to the row with its id through a QuerySet; the cached instance
	 * itself is not reloaded by this method.
	 */
	public void updateObject(ManagedObject mo) {
		assertOnDestroyed();
		Entity entity = this.getDataModel().getEntity(mo.getClass());
		QuerySet qs = new QuerySet(this, entity).filter("id", mo.getId());
		ContentValues values = mo.getValues();
		qs.update(values);
	}
	
	/**
	 * Evicts the object and unregisters its observer before deleting the row, so the context no
	 * longer watches the Uri when the delete takes effect; mo is detached before the delete is
	 * issued.
	 */
	public void deleteObject(ManagedObject mo) {
		assertOnDestroyed();
		Uri uri = mo.getUri();
		managedObjects.remove(uri);
		ManagedObjectContentObserver observer = managedObjectObservers.get(uri);
		if (observer != null) {
			this.context.getContentResolver().unregisterContentObserver(observer);	
		}
		managedObjectObservers.remove(uri);
		mo.detach();
		Entity entity = this.getDataModel().getEntity(mo.getClass());
		QuerySet qs = new QuerySet(this, entity).filter("id", mo.getId());
		qs.delete();
	}
	
	public boolean canHandle(Uri uri) {
		assertOnDestroyed();
		return this.dataModel.canHandle(uri);
	}
	
	/**
	 * Counts only lookups made with the cache, e.g. 3 hits and 1 miss give 4 requests and 75.00 %;
	 * with no requests the ratio stays 0. It is not guarded, so it still works after destroy.
	 */
	public String stats() {
		Integer cacheRequests = this.cacheHit + this.cacheMiss;
		float hitRatio = 0.0f;
		if (cacheRequests > 0) {
			hitRatio = this.cacheHit / (float)(cacheRequests);
		}
		return String.format(Locale.ENGLISH, "ManagedObjectContext: %d cache requests, %.2f %% cache hit ratio", cacheRequests, hitRatio * 100.0f);
	}
	
	/**
	 * Only the DESTROYED state fails this check; a stopped context still serves reads and writes.
	 */
	private void assertOnDestroyed() {
		if (this.stateMachine.getState().equals(STATE.DESTROYED.toString())) {
			throw new IllegalStateException("ManagedObjectContext has been destroyed, illegal access.");
		}
	}
	
	// dealing internal state
	
	private final StateMachine.StateMachineListener stateMachineListener = new StateMachine.StateMachineListener() {
		
		// Creates the pending set just before entering STOPPED, so notifications arriving while
		// stopped are collected instead of refreshed.
		@Override
		public void willChangeStateTo(StateMachine sm, String trgState, String event, Map<String, Object> extras) {
			if (trgState.equals(STATE.STOPPED.toString())) {
				pendingUris = new HashSet<Uri>();
			}
		}
		
		// On return to STARTED each collected Uri is refreshed once, since the set drops
		// duplicates, then the set is cleared so onChange refreshes directly again.
		@Override
		public void didChangeStateTo(StateMachine sm, String trgState, String event, Map<String, Object> extras) {
			if (trgState.equals(STATE.STARTED.toString()) && pendingUris != null) {
				// consume any pending notifications
				for (Uri uri : pendingUris) {
					refreshObject(uri);
				}
				pendingUris = null;
			}
		}
		
		@Override public void didChangeStateFrom(StateMachine sm, String srcState, String event, Map<String, Object> extras) { }
		
	};
	
	/**
	 * Only Uris still in the cache are refreshed; when the QuerySet reports the object could not
	 * be reloaded, the same eviction as in deleteObject is done, without deleting any row.
	 */
	private void refreshObject(Uri objectUri) {
		ManagedObject mo = this.getFromCache(objectUri);
		if (mo != null) {
			QuerySet qs = new QuerySet(this, mo.getEntity().getName());
			if (!qs.refreshManagedObject(mo)) {
				managedObjects.remove(objectUri);
				ManagedObjectContentObserver observer = managedObjectObservers.get(objectUri);
				if (observer != null) {
					this.context.getContentResolver().unregisterContentObserver(observer);
				}
				managedObjectObservers.remove(objectUri);
				mo.detach();
			}
		}
	}
		
	/**
	 * Static, so that the observers that the resolver holds keep their context only through the
	 * weak reference, and a context that is dropped without destroy can still be finalized.
	 */
	static class ManagedObjectContentObserver extends ContentObserver {
		
		/**
		 * Shared weak reference handed out by the context, so this observer, held by the resolver,
		 * never keeps the context alive.
		 */
		private WeakReference<ManagedObjectContext> managedObjectContextRef = null;
		private Uri uri = null;
		
		public ManagedObjectContentObserver(Handler handler, WeakReference<ManagedObjectContext> managedObjectContextRef, Uri uri) {
			super(handler);
			this.managedObjectContextRef = managedObjectContextRef;
			this.uri = uri;
		}
		
		/**
		 * Passes the registered Uri on, so both entry points take the same path.
		 */
		@Override
		public void onChange(boolean selfChange) {
			this.onChange(selfChange, this.uri);
		}
		
		@SuppressLint("Override")
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Notifications caused by this observer's own changes are ignored. pendingUris is
			// checked first because it is non-null exactly while stopped: it is created on
			// entering STOPPED and cleared on restart or destroy.
			// If the referenced context has been cleared, the change is dropped.
			final ManagedObjectContext moc = this.managedObjectContextRef.get();
			if (!selfChange && moc != null) {
				// during a pause we save the pending uris
				if (moc.pendingUris != null) {
					moc.pendingUris.add(uri);
				} else if (moc.stateMachine.getState().equals(STATE.STARTED.toString())) {
					moc.refreshObject(uri);
				} else {
					// Reached when the state is not STARTED and nothing is being collected, for
					// example after destroy.
					Log.w(this.getClass().getName(), "onChange on a stopped or destroyed moc for " + moc + " with uri " + uri);
				}
			}
		}
		
		/**
		 * Tells the resolver not to deliver notifications caused by this observer itself.
		 */
		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}
		
	}
	
}
