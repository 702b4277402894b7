/*
 * The base for converting a remote representation into a model object, with a database helper that
 * subclasses can read.
 */
package com.selvara.modelwebclient.remote.mapper;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import org.json.JSONException;

/**
 * Turns one remote representation into a model object, with the helper of the client using it.
 */
public abstract class RippleMapperWorker {
	/**
	 * Null until setHelper is called, so workers that read the database need it set first.
	 */
	private OrmLiteSqliteOpenHelper helper = null;

	public void setHelper(OrmLiteSqliteOpenHelper helper) {
		this.helper = helper;
	}

	public OrmLiteSqliteOpenHelper getHelper() {
		return this.helper;
	}

	public abstract Object mappedObject(Object representation) throws JSONException;
}
