/*
 * A floating-point column type whose value is read from an Android Cursor as a Float or a Double,
 * depending on its receiver class.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

public class RealField extends Field
{
    public static final String REALFIELD_TYPE = "RealField";

    public RealField(Class<? extends Object> receiverClass, boolean primaryKey,
                     boolean nullable, boolean blank,
                     Boolean dbIndex, Boolean unique)
    {
        super(receiverClass, primaryKey, nullable, blank, dbIndex, unique);
    }

    public RealField(Class<? extends Object> receiverClass, boolean primaryKey,
                     boolean nullable, boolean blank,
                     Boolean dbIndex)
    {
        // This five-argument form fixes unique to false.
        super(receiverClass, primaryKey, nullable, blank, dbIndex, false);
    }

    @Override
    public String getType()
    {
        return REALFIELD_TYPE;
    }

    public boolean isRelation()
    {
        return false;
    }

    /**
     * A SQL NULL column gives null. Only Float and Double are accepted; unlike IntegerField, a
     * Number receiver class is not, and any other class throws.
     */
    public Object toReceiver(Cursor c, int idx)
    {
        Number val = null;
        if (c.isNull(idx))
            val = null;
        else if (this.getReceiverClass() == Float.class)
            val = c.getFloat(idx);
        else if (this.getReceiverClass() == Double.class)
            val = c.getDouble(idx);
        else
            throw new RuntimeException("Invalid RealField receiver class");

        return val;
    }
}
