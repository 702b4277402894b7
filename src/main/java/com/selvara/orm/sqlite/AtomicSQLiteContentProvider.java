/*
 * Content provider that serves one SQLite database built from a data model supplied by a subclass.
 * The first path segment of each request URI names the entity. That entity is wrapped in a
 * SQLiteEntity, which runs the actual SQL, and optional limit and offset query parameters are read
 * as integers. The open helper and the data model are created lazily on the first database access,
 * so every operation obtains the database before it touches dataModel. Writes notify content
 * observers: inserts on the new row's URI, updates and deletes on the URI of each row the
 * selection matched, and bulk inserts once on the request URI.
 */
package com.selvara.orm.sqlite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import com.selvara.orm.DataModel;

import java.util.ArrayList;
import java.util.List;

/**
*  @class AtomicSQLiteContentProvider
*  @brief         Implementation of an ORM framework on top of SQLite
*/
public abstract class AtomicSQLiteContentProvider extends ContentProvider implements SQLiteTransactionListener
{    
    /**
     *  @property   openHelper
     */
    private ORMSQLiteOpenHelper openHelper = null;
    
    /**
     * Set only inside getOpenHelper, so it stays null until the first database access in this
     * provider.
     */
    private DataModel dataModel = null;
	
	//
	// Public interface
	//
	public AtomicSQLiteContentProvider() {
     
    }
	
	@Override
	public void attachInfo(Context context, ProviderInfo info)
	{
		super.attachInfo(context, info);
	}
	
	/**
     *  @method     public boolean onCreate()
     *  @brief      Callback trigered just after the provider has been created.
     */
    @Override
    public boolean onCreate()
    {
        // Does no work here; the database is opened lazily on first use.
        return true;
    }
    
    /**
     *  @method     private ORMSQLiteOpenHelper getOpenHelper()
     *  @brief      Get the open helper with lazy instantiation.
     */
    private ORMSQLiteOpenHelper getOpenHelper()
    {
        if(openHelper == null) {
        	// The subclass's getDataModel is called once, when the helper is first built.
        	dataModel = getDataModel();
            openHelper  = new ORMSQLiteOpenHelper(getContext(), getDatabaseFileName(), null, getDatabaseVersion(), dataModel);
        }
        
        return openHelper;
    }
    
    /**
     *  @method     protected String getDatabaseFileName()
     *  @brief      Get the database file name. Default is null.
     */
    protected String getDatabaseFileName()
    {
        // With the default null, SQLiteOpenHelper creates an in-memory database that does not
        // outlive the helper.
        return null;
    }
    
    /** 
     *  @method     protected int getDatabaseVersion()
     *  @brief      Get the version of the database. Default is 1
     */
    protected int getDatabaseVersion()
    {
        // Raising this number makes the helper run onUpgrade, which rebuilds every table.
        return 1;
    }
    
    @Override
    public void onBegin(){
    	throw new RuntimeException("Not Implemented");
    }
    
    @Override
    public void onCommit(){
    	throw new RuntimeException("Not Implemented");
    }
    
    @Override
    public void onRollback(){
    	throw new RuntimeException("Not Implemented");
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
    	// getOpenHelper runs first and also sets dataModel, which the next lines use. Example:
    	// with ?limit=10&offset=20 the values 10 and 20 are passed on; without them -1 and 0 are
    	// passed; a non-numeric value makes Integer.parseInt throw NumberFormatException.
    	SQLiteDatabase db 		= getOpenHelper().getWritableDatabase();
    	String entityName 		= uri.getPathSegments().get(0);
    	SQLiteEntity sqlEntity 	= new SQLiteEntity(dataModel.getEntity(entityName));
    	int limitQueryParameter = -1;
    	int offsetQueryParameter= 0;
    	
    	String limit			= uri.getQueryParameter("limit");
    	if(limit != null)
    		limitQueryParameter 	= Integer.parseInt(limit);
    	
    	String offset 			= uri.getQueryParameter("offset");
    	if(offset != null)
    		offsetQueryParameter	= Integer.parseInt(offset);
    	
    	// Get the list of object to be deleted before we actually delete the records from SQLite DB
        List<Uri> notificationList = getMatchingRowUris(db, sqlEntity, entityName, selection, selectionArgs);
        
        // Delete the objects
    	int deletedCount = sqlEntity.delete(db, selection, selectionArgs, limitQueryParameter, offsetQueryParameter);
    	
    	// Broadcast the changes
    	for(Uri deletedUri : notificationList){
    		// One notification for each deleted row URI, sent after the delete.
    		getContext().getContentResolver().notifyChange(deletedUri, null);
    	}
        
    	return deletedCount;
    }

    @Override
    public String getType(Uri uri) {
    	throw new RuntimeException("Not Implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {      
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
    	String entityName 		= uri.getPathSegments().get(0);
    	SQLiteEntity sqlEntity 	= new SQLiteEntity(dataModel.getEntity(entityName));
        
        // getInsertValues prepares the caller's values for the entity before the row is written.
        ContentValues values = sqlEntity.getInsertValues(initialValues);

        long rowId = sqlEntity.insert(db, values);
        // A row id above zero counts as success, and the returned URI is the entity URI with that
        // id appended; any other result throws SQLException.
        if (rowId > 0) {
            Uri insertedUri = ContentUris.withAppendedId(dataModel.getUri(entityName), rowId);
            getContext().getContentResolver().notifyChange(insertedUri, null);
            return insertedUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }
    
    @Override
    public int bulkInsert(Uri uri, ContentValues[] insertValuesArray){
        Integer numInserted = 0;
		SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        // All rows go in one transaction: if any insert throws, endTransaction runs without the
        // success mark and the whole batch is rolled back.
        db.beginTransaction();
        
		String entityName 		= uri.getPathSegments().get(0);
		SQLiteEntity sqlEntity 	= new SQLiteEntity(dataModel.getEntity(entityName));
		
        try {
        	for (ContentValues initialValues : insertValuesArray){
        		ContentValues values = sqlEntity.getInsertValues(initialValues);

        		long rowId = sqlEntity.insert(db, values);
        		// Rows whose insert returns an id of zero or less are not counted and do not stop
        		// the batch.
        		if(rowId > 0){
        			ContentUris.withAppendedId(dataModel.getUri(entityName), rowId);
        			numInserted = numInserted + 1;
        		}
        	}
            db.setTransactionSuccessful();
          } finally {
            db.endTransaction();
          }
        // One notification for the whole batch, on the request URI, sent after the transaction has
        // ended.
        getContext().getContentResolver().notifyChange(uri, null);
        return numInserted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
    	String entityName 		= uri.getPathSegments().get(0);
    	SQLiteEntity sqlEntity 	= new SQLiteEntity(dataModel.getEntity(entityName));
    	int limitQueryParameter = -1;
    	int offsetQueryParameter= 0;
    	  	
    	String limit			= uri.getQueryParameter("limit");
    	if(limit != null)
    		limitQueryParameter 	= Integer.parseInt(limit);
    	
    	String offset 			= uri.getQueryParameter("offset");
    	if(offset != null)
    		offsetQueryParameter	= Integer.parseInt(offset);
        
        Cursor c = sqlEntity.query(db, projection, selection, selectionArgs, sortOrder, limitQueryParameter, offsetQueryParameter);
        
        // Registers the request URI, so the cursor is told of changes notified on that URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
    	String entityName 		= uri.getPathSegments().get(0);
    	SQLiteEntity sqlEntity 	= new SQLiteEntity(dataModel.getEntity(entityName));
    	int limitQueryParameter = -1;
    	int offsetQueryParameter= 0;
    	
    	String limit			= uri.getQueryParameter("limit");
    	if(limit != null)
    		limitQueryParameter 	= Integer.parseInt(limit);
    	
    	String offset 			= uri.getQueryParameter("offset");
    	if(offset != null)
    		offsetQueryParameter	= Integer.parseInt(offset);
        
        // Get the rows matching the selection before the update, which may change the columns it reads
        List<Uri> notificationList = getMatchingRowUris(db, sqlEntity, entityName, selection, selectionArgs);

        int updatedCount = sqlEntity.update(db, values, selection, selectionArgs, limitQueryParameter, offsetQueryParameter);

        // Broadcast the change for each row matching the selection
        for(Uri updatedUri : notificationList){
            getContext().getContentResolver().notifyChange(updatedUri, null);
        }
        return updatedCount;
    }

    /**
     * The URIs of the rows matching the selection, in id order.
     */
    private List<Uri> getMatchingRowUris(SQLiteDatabase db, SQLiteEntity sqlEntity, String entityName, String selection, String[] selectionArgs) {
        // Reads only the id column, sorted by id, with limit -1 and offset 0.
        String[] projection = { "id" };
        Cursor c = sqlEntity.query(db, projection, selection, selectionArgs, "id", -1, 0);
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        c.moveToFirst();
        List<Uri> rowUris = new ArrayList<Uri>(c.getCount());
        while(c.isAfterLast() == false){
            long id = c.getLong(0);
            rowUris.add(ContentUris.withAppendedId(dataModel.getUri(entityName), id));
            c.moveToNext();
        }
        // Closed here because only the URIs leave this method.
        c.close();
        return rowUris;
    }

    /**
	 *	@method		protected abstract DataModel getDataModel()
	 *	@brief		Return an initialized data model
	 */    
    protected abstract DataModel getDataModel();

}
