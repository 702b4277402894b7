/*
 * Keeps BigDecimal values exact by storing them as plain decimal text and rebuilding them from the
 * column's string on read.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

import java.math.BigDecimal;

public class DecimalField extends Field {

	public final static String DECIMALFIELD_TYPE = "DecimalField";

    @Override
    public String getType() {
        return DECIMALFIELD_TYPE;
    }

    public DecimalField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable, boolean canBeBlank, boolean hasDBIndex, boolean isUnique) {
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, isUnique);
    }

    public DecimalField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable, boolean canBeBlank, boolean hasDBIndex) {
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, false);
    }

	@Override
	public Object toReceiver(Cursor c, int colIdx) {
        BigDecimal bigDecimal = null;
		if (!c.isNull(colIdx)) {
			if ( getReceiverClass() == BigDecimal.class ) {
                // Building the value from the string rather than from a double avoids binary
                // rounding. A null column returns null before the receiver check, so the exception
                // below is thrown only for non-null values.
                bigDecimal = new BigDecimal(c.getString(colIdx));
			}
			else {
				throw new RuntimeException("Invalid DecimalField receiver class");
			}
		}
		return bigDecimal;
	}

    @Override
    public Object toDatabase(Object o) {
        // toPlainString avoids exponent notation, so new BigDecimal("1E+3") is written as "1000"
        // rather than "1E+3". Null and any non-BigDecimal value pass through unchanged.
        return (o == null || !(o instanceof BigDecimal)) ? o
                : ((BigDecimal) o).toPlainString();
    }

    @Override
    public boolean isRelation() {
        return false;
    }


}
