/*
 * Maps a boolean column between an Android Cursor and Java, storing true as the integer 1 and
 * false as 0 on write.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

public class BooleanField extends Field {

    public final static String BOOLEANFIELD_TYPE = "BooleanField";

	public BooleanField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable, boolean canBeBlank, Boolean hasDBIndex, Boolean isUnique) {
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, isUnique);
    }

    /**
     * Shorthand constructor that always passes false for isUnique.
     */
    public BooleanField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable, boolean canBeBlank, Boolean hasDBIndex) {
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, false);
    }

    @Override
    public String getType() {
        return BOOLEANFIELD_TYPE;
    }

    @Override
    public Object toReceiver(Cursor c, int colIdx) {
    	// A null column yields null. Otherwise only the integer 1 reads as true, so a stored 0 and
    	// a stored 2 both become false.
    	return c.isNull(colIdx) ? null
				: c.getInt(colIdx) == 1;
    }
    
    @Override
    public Object toDatabase(Object o) {
    	// Only Boolean values are converted. Null and any other type pass through unchanged, so an
    	// Integer 1 is written as is.
    	return (o == null || !(o instanceof Boolean)) ? o
				: ((Boolean) o) ? 1 : 0;
    }

	@Override
	public boolean isRelation() {
		return false;
	}
}
