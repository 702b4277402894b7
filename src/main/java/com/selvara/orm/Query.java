/*
 * Holds one entity's query: Q conditions joined with AND, an optional limit and offset, and sort
 * terms. It runs through the ContentResolver of a given context as a count, a cursor, an update or
 * a delete. Each operation builds the entity's Uri, adding limit and offset as query parameters
 * when set, and turns the conditions into selection text and arguments the same way.
 */
package com.selvara.orm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Query implements Cloneable {
	
	private Entity entity		= null;
	private List<Q> where		= new ArrayList<Q>();
	private int limit			= -1;
	private int offset			= 0;
	private List<String> orderBy = null;
	
	public Query(Entity entity) {
		this.entity = entity;
	}
	
	// CAUTION: this is not a deep copy!
	@Override
	public Query clone() {
		// The lists are copied, so adding to the clone leaves this query alone, but the Q objects
		// in them are shared.
		Query query = new Query(this.entity);
		query.where = new ArrayList<Q>(this.where);
		query.limit = this.limit;
		query.offset = this.offset;
		query.orderBy = (this.orderBy != null ? new ArrayList<String>(this.orderBy) : null);
		return query;
	}
	
	public void add(Q q) {
		where.add(q);
	}
	
	public void addOrderBy(String order) {
		if (orderBy == null) {
			orderBy = new ArrayList<String>();
		}
		orderBy.add(order);
	}
	
	public int getLimit() {
		return this.limit;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public int getOffset() {
		return this.offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	private Uri getModelUri() {
		Uri modelURI = entity.getDataModel().getUri(entity.getName());
		// E.g. limit 10 with offset 0 gives limit=10&offset=0, and offset 20 alone gives
		// limit=-1&offset=20; with neither set the Uri is left unchanged.
		if (this.limit > -1 || this.offset > 0) {
			// limit and offset are passed to the provider as query parameters
			modelURI = modelURI.buildUpon().encodedQuery("limit=" + this.limit + "&offset=" + this.offset).build();
		}
		return modelURI;
	}
	
	public long count(ManagedObjectContext moc) {
		Uri modelURI = this.getModelUri();
		// The empty root Q contributes nothing, so with no conditions the selection is an empty
		// string and there are no arguments.
		Q q = new Q().combine(this.where, Q.AND);
		String selection = q.getSelection();
		String[] selectionArgs = q.getSelectionArgs().toArray(new String[] {});
		Cursor cursor = null;
		ContentResolver cr = moc.getContext().getContentResolver();
		long result;
		try {
			cursor = cr.query(
				modelURI,
				null,
				selection,
				selectionArgs,
				null
			);
			// The count is the row count of a full query with a null projection; the cursor is
			// closed in every case.
			result = cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	public Cursor execute(ManagedObjectContext moc) {
		Uri modelURI = this.getModelUri();
		// The projection is every field name of the entity.
		List<String> projection = new ArrayList<String>(entity.getFields().keySet());
		Q q = new Q().combine(this.where, Q.AND);
		String selection = q.getSelection();
		String[] selectionArgs = q.getSelectionArgs().toArray(new String[] {});
		String[] projectionArray = projection.toArray(new String[] {});
		String sortOrder = null;
		if (orderBy != null && orderBy.size() > 0) {
			sortOrder = TextUtils.join(",", this.orderBy);
		}
		if (sortOrder == null) {
			// ensure deterministic order unless user specified sort order
			sortOrder = "id";
		}
		ContentResolver cr = moc.getContext().getContentResolver();
		Cursor cursor = cr.query(
			modelURI,
			projectionArray,
			selection,
			selectionArgs,
			sortOrder
		);
		// The caller owns the returned cursor and must close it.
		return cursor;
	}
	
	public int update(ManagedObjectContext moc, ContentValues values) {
		Uri modelURI = this.getModelUri();
		Q q = new Q().combine(this.where, Q.AND);
		String selection = q.getSelection();
		String[] selectionArgs = q.getSelectionArgs().toArray(new String[] {});
		ContentResolver cr = moc.getContext().getContentResolver();
		// Returns the number of rows the resolver reports as updated.
		return cr.update(
			modelURI,
			values,
			selection,
			selectionArgs
		);
	}
	
	public void delete(ManagedObjectContext moc) {
		Uri modelURI = this.getModelUri();
		Q q = new Q().combine(this.where, Q.AND);
		String selection = q.getSelection();
		String[] selectionArgs = q.getSelectionArgs().toArray(new String[] {});
		ContentResolver cr = moc.getContext().getContentResolver();
		// The count of deleted rows the resolver returns is dropped.
		cr.delete(
			modelURI,
			selection,
			selectionArgs
		);
	}
	
}
