/*
 * Builds the schema from the data model. When the database is first created, each entity gets one
 * table and its indexes; on any version change every table is dropped and the schema is recreated,
 * so stored rows are discarded.
 */
package com.selvara.orm.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvara.orm.DataModel;
import com.selvara.orm.Entity;

public class ORMSQLiteOpenHelper extends SQLiteOpenHelper
{   
    private DataModel dataModel = null;
    
	/**
	 *	@method		public ORMSQLiteOpenHelper(Context context, String name, CursorFactory factory, int version, DataModel dataModel)
	 *	@brief		Build a new instance of ORMSQLiteOpenHelper
	 */
	public ORMSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DataModel dataModel)
	{
		super(context, name, factory, version);
        this.dataModel = dataModel;
	}
	
	@Override 
    public void onCreate(SQLiteDatabase db) 
    {
        // Create tables and indexes
        for(Entity entity : dataModel.entities()) {
        	SQLiteEntity sqlEntity = new SQLiteEntity(entity);
        	// The table comes first, since the indexes are created on it.
        	sqlEntity.createTable(db);
            sqlEntity.createIndexes(db);
        }
    }

	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Drop tables and re-create them
		
		for(Entity entity : dataModel.entities()) {
			SQLiteEntity sqlEntity = new SQLiteEntity(entity);
			sqlEntity.dropTable(db);
        }
        
        // oldVersion and newVersion are never consulted; every upgrade rebuilds the whole schema
        // from the current data model.
        onCreate(db);
    }
}
