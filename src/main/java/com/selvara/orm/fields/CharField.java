/*
 * Maps a text column that is read straight from the Cursor and keeps the declared maximum length
 * for callers to query. Writes use the pass-through toDatabase inherited from Field.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

public class CharField extends Field {

	public final static String CHARFIELD_TYPE = "CharField";

    public CharField(int maxLength, Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable, boolean canBeBlank, boolean hasDBIndex) {
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, false);
        // This runs after the field initializer sets 0, because instance initializers run right
        // after super(), so the constructor's value is the one kept.
        this.maxLength = maxLength;
    }

    public CharField(int maxLength, Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable, boolean canBeBlank, boolean hasDBIndex, boolean isUnique) {
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, isUnique);
        this.maxLength = maxLength;
    }


    /**
     * Max length of varchar
     */
    protected int maxLength = 0;

    /**
     * The length is only reported; nothing in this class checks it on read or write.
     */
    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public String getType() {
        return CHARFIELD_TYPE;
    }

	@Override
	public Object toReceiver(Cursor c, int colIdx) {
		return c.getString(colIdx);
	}

	@Override
	public boolean isRelation() {
		return false;
	}
}
