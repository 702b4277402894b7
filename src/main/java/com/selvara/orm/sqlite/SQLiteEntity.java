/*
 * Maps an Entity's field definitions onto one SQLite table and runs that table's SQL through a
 * caller-supplied SQLiteDatabase. Column declarations come from each field's type and flags, and
 * index statements come from fields that are unique or indexed. Queries, inserts, updates and
 * deletes all target the table name computed once in the constructor. getInsertValues fills in a
 * complete row that insert can then write. Columns and indexes appear in the iteration order of
 * entity.getFields().
 */
package com.selvara.orm.sqlite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.selvara.orm.Entity;
import com.selvara.orm.fields.BooleanField;
import com.selvara.orm.fields.CharField;
import com.selvara.orm.fields.DateField;
import com.selvara.orm.fields.DateTimeField;
import com.selvara.orm.fields.DecimalField;
import com.selvara.orm.fields.Field;
import com.selvara.orm.fields.IntegerField;
import com.selvara.orm.fields.RealField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SQLiteEntity {

    private Entity entity = null;

    private String dbTableName = null;

    public SQLiteEntity(Entity entity) {
        super();
        if(entity == null) {
            throw new RuntimeException("Entity cannot be null");
        }
        this.entity = entity;
        // The name is lowercased once here, and every statement built by this class reuses this
        // cached value.
        this.dbTableName = entity.getName().toLowerCase(Locale.getDefault());
    }

    @SuppressLint("DefaultLocale")
    public String getTableName() {
        return this.dbTableName;
    }

    /**
     * Translates field type identifiers into SQLite column types. A field type missing from this
     * map gives a null lookup, which StringBuilder writes out as the text null.
     */
    private static final HashMap<String, String> FIELD_TYPE_TO_DB_TYPE = new HashMap<String, String>();
    static {
        FIELD_TYPE_TO_DB_TYPE.put(CharField.CHARFIELD_TYPE, "TEXT");
        FIELD_TYPE_TO_DB_TYPE.put(IntegerField.INTEGERFIELD_TYPE, "INTEGER");
        FIELD_TYPE_TO_DB_TYPE.put(DateTimeField.DATETIMEFIELD_TYPE, "STRING");
        FIELD_TYPE_TO_DB_TYPE.put(DateField.DATEFIELD_TYPE, "STRING");
        // Booleans are stored as INTEGER columns, just like integer fields.
        FIELD_TYPE_TO_DB_TYPE.put(BooleanField.BOOLEANFIELD_TYPE, "INTEGER");
        FIELD_TYPE_TO_DB_TYPE.put(RealField.REALFIELD_TYPE, "REAL");
        FIELD_TYPE_TO_DB_TYPE.put(DecimalField.DECIMALFIELD_TYPE, "NUMERIC");
    }

    public void createTable(SQLiteDatabase db) {
        // For an entity named Person with a primary-key IntegerField id and a non-nullable
        // CharField name, this runs CREATE TABLE person (id INTEGER PRIMARY KEY ASC,\nname TEXT
        // NOT NULL).
        String sql = String.format("CREATE TABLE %s (%s)", this.getTableName(), this.getFieldsDeclaration());
        db.execSQL(sql);
    }

    public void createIndexes(SQLiteDatabase db) {
        String sql = this.getIndexesDeclaration();
        // TextUtils.join over an empty list gives an empty string, so an entity with no unique or
        // indexed field runs nothing here.
        if(sql != null && sql.length() > 0) {
            // execSQL runs a single statement, so each index declaration is run on its own
            for(String statement : sql.split(";\n")) {
                db.execSQL(statement);
            }
        }
    }

    /**
     * IF EXISTS turns dropping a table that was never created into a no-op instead of an error.
     */
    public void dropTable(SQLiteDatabase db) {
        String sql = String.format("DROP TABLE IF EXISTS %s", this.getTableName());
        db.execSQL(sql);
    }

    private String getIndexesDeclaration() {
        List<String> declarations = new ArrayList<String>(this.entity.getFields().size());
        for(String fieldName:this.entity.getFields().keySet()) {
            String sql = this.getIndexDeclaration(fieldName);
            if(sql != null && sql.length() > 0) {
                declarations.add(sql);
            }
        }
        // The ";\n" separator must stay the same as the one createIndexes splits on, or the
        // statements will not be separated again.
        String res = TextUtils.join(";\n", declarations);
        return res;
    }
    private String getIndexDeclaration(String fieldName) {
        Field field = this.entity.getFields().get(fieldName);
        // For table person and field email, this builds CREATE INDEX person_email_idx ON person
        // (email). Fields that get no index return an empty string, which the caller filters out.
        if(field.isUnique() || field.hasDBIndex()) {
            return String.format("CREATE INDEX %s_%s_idx ON %s (%s)", this.getTableName(), fieldName, this.getTableName(), fieldName);
        } else {
            return "";
        }
    }

    private String getFieldsDeclaration() {
        List<String> declarations = new ArrayList<String>(this.entity.getFields().size());
        for(String fieldName:this.entity.getFields().keySet()) {
            declarations.add(this.getFieldDeclaration(fieldName));
        }
        return TextUtils.join(",\n", declarations);
    }

    private String getFieldDeclaration(String fieldName) {
        Field field = this.entity.getFields().get(fieldName);
        String dbFieldType = FIELD_TYPE_TO_DB_TYPE.get(field.getType());
        StringBuilder sb = new StringBuilder();
        sb.append(fieldName).append(" ").append(dbFieldType);
        // A primary key gets neither UNIQUE nor NOT NULL. On an INTEGER column, PRIMARY KEY ASC
        // makes the column an alias of SQLite's rowid.
        if(field.isPrimaryKey()) {
            sb.append(" PRIMARY KEY ASC");
        } else {
            if(field.isUnique()) {
                sb.append(" UNIQUE");
            }
            if(field.nullable() == false) {
                sb.append(" NOT NULL");
            }
        }

        return sb.toString();
    }

    /**
     * A negative limit means no limit. The LIMIT/OFFSET text rides in the order-by argument,
     * because the builder's limit argument is passed as null; without a sort order it follows "id".
     */
    public Cursor query(SQLiteDatabase db, String[] projection, String whereClause, String[] whereClauseArgs, String sortOrder, int limit, int offset) {
        StringBuilder sortOrderAndLimit = new StringBuilder();
        if(sortOrder != null) {
            sortOrderAndLimit.append(sortOrder);
        }
        // With sortOrder null, limit 10 and offset 20, the text becomes id LIMIT 10 OFFSET 20.
        // With limit -1 and offset 5 it becomes id LIMIT -1 OFFSET 5, and SQLite reads the
        // negative limit as unlimited.
        if(limit >= 0 || offset > 0) {
            if(sortOrder == null) {
                sortOrderAndLimit.append("id");
            }
            sortOrderAndLimit.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset); 
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(this.getTableName());

        Cursor c = qb.query(
                db,	    // The database to query
                projection,	    // The columns to return from the query
                whereClause,	    // The columns for the where clause
                whereClauseArgs,	    // The values for the where clause
                null,	    // don't group the rows
                null,	    // don't filter by row groups
                sortOrderAndLimit.toString(),
                null
                );
        return c;
    }

    public long insert(SQLiteDatabase db, ContentValues values) {
        // insertOrThrow raises an SQLException on a failed insert instead of returning -1. On
        // success it returns the new row id.
        return db.insertOrThrow(this.getTableName(), null, values);
    }

    /**
     * Builds a full row for every field except "id", which is never copied even when inValues
     * holds it. Given values are already in their database form and are kept as they are; a
     * missing key falls back to the field's initial value, and keys that match no field are
     * dropped.
     */
    public ContentValues getInsertValues(ContentValues inValues) {
        // The row is built in a copy, so the caller's ContentValues keeps all its keys, including
        // id.
        ContentValues values = (inValues != null ? new ContentValues(inValues) : new ContentValues());
        values.keySet().retainAll(this.entity.getFields().keySet());
        values.remove("id");
        for(String fieldName:this.entity.getFields().keySet()) {
            Field f = this.entity.getFields().get(fieldName);
            if(!fieldName.equals("id") && !values.containsKey(fieldName)) {
                this.entity.updateContentValues(values, f.getInitialValue(), fieldName, f);
            }
        }
        return values;
    }

    public int delete(SQLiteDatabase db, String whereClause, String[] whereClauseArgs, int limit, int offset) {
        // Any non-negative limit or positive offset is rejected before the database is touched.
        // Callers pass -1 and 0 to mean no limit, the same convention query uses.
        if(limit >= 0 || offset > 0) {
            throw new RuntimeException("Limit or Offset while deleting is not supported by this backend");
        }

        // Issues the query
        return db.delete(this.getTableName(), whereClause, whereClauseArgs);
    }

    public int update(SQLiteDatabase db, ContentValues values, String whereClause, String[] whereClauseArgs, int limit, int offset) {
        // This uses the same limit and offset rule as delete: only -1 and 0 reach the update.
        if(limit >= 0 || offset > 0) {
            throw new RuntimeException("Limit or Offset while updating is not supported by this backend");
        }
        
        // Issues the query
        return db.update(this.getTableName(), values, whereClause, whereClauseArgs);
    }
}
