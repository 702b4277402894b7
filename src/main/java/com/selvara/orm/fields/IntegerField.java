/*
 * An integer column type whose value is read from an Android Cursor as the boxed type named by its
 * receiver class.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

public class IntegerField extends Field
{
    public static final String INTEGERFIELD_TYPE = "IntegerField";

    public IntegerField(Class<? extends Object> receiverClass, boolean primaryKey,
                        boolean nullable, boolean blank, boolean dbIndex, Boolean unique)
    {
        super(receiverClass, primaryKey, nullable, blank, dbIndex, unique);
    }

    /**
     * This five-argument form fixes unique to false.
     */
    public IntegerField(Class<? extends Object> receiverClass, boolean primaryKey,
                        boolean nullable, boolean blank, Boolean dbIndex)
    {
        super(receiverClass, primaryKey, nullable, blank, dbIndex, false);
    }

    @Override
    public String getType()
    {
        return INTEGERFIELD_TYPE;
    }

    public boolean isRelation()
    {
        return false;
    }

    /**
     * Returns null for a SQL NULL column, and otherwise reads the column as the receiver class
     * asks. Long and Number both read a long, Short reads a short, and Integer reads an int. Any
     * other receiver class, such as Double, throws.
     */
    public Object toReceiver(Cursor c, int idx)
    {
        Number val = null;
        if (c.isNull(idx))
            val = null;
        else if (this.getReceiverClass() == Long.class)
            val = c.getLong(idx);
        else if (this.getReceiverClass() == Short.class)
            val = c.getShort(idx);
        else if (this.getReceiverClass() == Integer.class)
            val = c.getInt(idx);
        else if (this.getReceiverClass() == Number.class)
            val = c.getLong(idx);
        else
            throw new RuntimeException("Invalid IntegerField receiver class");

        return val;
    }
}
