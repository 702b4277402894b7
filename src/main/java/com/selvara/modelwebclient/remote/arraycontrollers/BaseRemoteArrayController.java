/*
 * Holds a sorted copy of the objects a subclass loads. refresh starts doRemoteList, whose
 * completion is meant to arrive at handleListDidComplete, which on success rereads the database
 * through doLocalFetch. That local fetch then ends in handleFetchDidComplete, which sorts the
 * results, stores them, and posts the block to the main thread.
 */
package com.selvara.modelwebclient.remote.arraycontrollers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps a sorted list of stored objects: fetch lists them from the local database, refresh updates
 * them from the remote service and then lists them again. Blocks are called on the main thread.
 */
public abstract class BaseRemoteArrayController<T> {
	private final OrmLiteSqliteOpenHelper helper;
	/**
	 * Bound to the main looper, so completion blocks run on the main thread whichever thread
	 * finishes the work.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Starts as an empty list, never null, and is replaced as a whole on each successful fetch.
	 */
	private List<T> objects = new ArrayList<T>();

	/**
	 * @param helper the database the objects are stored in
	 * @param context the caller's context; blocks are called on its main thread
	 */
	public BaseRemoteArrayController(OrmLiteSqliteOpenHelper helper, Context context) {
		this.helper = helper;
	}

	protected final OrmLiteSqliteOpenHelper getHelper() {
		return this.helper;
	}

	public abstract void doRemoteList(ArrayControllerCompletionBlock completionBlock);

	public abstract void doLocalFetch(ArrayControllerCompletionBlock completionBlock);

	/**
	 * Used again on every successful fetch, so it must give a consistent order for the objects.
	 */
	protected abstract Comparator<T> getSortComparator();

	/**
	 * Lists the stored objects.
	 */
	public final void fetch(ArrayControllerCompletionBlock completionBlock) {
		doLocalFetch(completionBlock);
	}

	/**
	 * Updates the stored objects from the remote service, then lists them.
	 */
	public final void refresh(ArrayControllerCompletionBlock completionBlock) {
		doRemoteList(completionBlock);
	}

	/**
	 * The objects of the last successful fetch, sorted.
	 */
	public final List<T> getObjects() {
		return this.objects;
	}

	/**
	 * The remote data itself is not used here. On success the list is reread from the database,
	 * and on error the block gets null data and the earlier objects are kept.
	 */
	protected final void handleListDidComplete(Object data, RippleError error, ArrayControllerCompletionBlock completionBlock) {
		if (error == null) {
			doLocalFetch(completionBlock);
		} else {
			handleFetchDidComplete(null, error, completionBlock);
		}
	}

	protected final void handleFetchDidComplete(List<T> results, final RippleError error, final ArrayControllerCompletionBlock completionBlock) {
		if (results != null) {
			// Sorting a copy leaves the caller's list in its own order. Collections.sort is
			// stable, so equal items keep their relative order.
			List<T> sorted = new ArrayList<T>(results);
			Collections.sort(sorted, getSortComparator());
			this.objects = sorted;
		}
		// On failure the block gets null rather than the previous objects, so it can tell a
		// failure from an empty result. On success it gets the same list that getObjects returns.
		final List<T> data = (results != null ? this.objects : null);
		if (completionBlock != null) {
			// The block is posted even when the caller is already on the main thread, so it always
			// runs after this method returns, never inline.
			this.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					completionBlock.onComplete(data, error);
				}
			});
		}
	}
}
