/*
 * Converts date-only columns stored as text in the yyyy-MM-dd pattern into java.util.Date or
 * java.sql.Date on read, and back into that text on write. Both directions share one formatter per
 * thread, so the same pattern and the default time zone govern parsing and formatting.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateField extends Field {

    public final static String DATEFIELD_TYPE = "DateField";

	/**
	 * SimpleDateFormat holds mutable state and is not thread-safe, so each thread lazily gets its
	 * own instance. Locale.US keeps digits and separators fixed whatever the device locale.
	 */
	private final ThreadLocal<DateFormat> dateFormatter = new ThreadLocal<DateFormat>() {
	@Override
	protected DateFormat initialValue() {
	    return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		}
	};


    public DateField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable, boolean canBeBlank, Boolean hasDBIndex) {
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, false);
    }

    public DateField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable, boolean canBeBlank, Boolean hasDBIndex, Boolean isUnique) {
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, isUnique);
    }

    @Override
    public String getType() {
        return DATEFIELD_TYPE;
    }

	@Override
	public Object toReceiver(Cursor c, int colIdx) {
		Date date = null;
		if (!c.isNull(colIdx)) {
			String dateAsString = c.getString(colIdx);
			try {
				// The formatter uses the default time zone, so the result is local midnight of the
				// stored day. Text that does not start with a date in this pattern raises a
				// RuntimeException wrapping the ParseException.
				date = dateFormatter.get().parse(dateAsString);
			}
			catch (ParseException e) {
				throw new RuntimeException("Invalid date format " + dateAsString, e);
			}
			// This compares the exact class, so only a receiver of exactly java.sql.Date gets the
			// wrapper, which keeps the same millisecond value.
			if ( getReceiverClass() == java.sql.Date.class ) {
				date = new java.sql.Date(date.getTime());
			}
		}
		return date;
	}

	@Override
	public boolean isRelation() {
		return false;
	}

	@Override
	public Object toDatabase(Object inValue) {
		if ( inValue == null ) {
			return null;
		}
		if ( inValue instanceof String ) {
			// test if date conversion is performing correctly
			try {
				// A string is only checked by parsing and is then stored unchanged, so the
				// caller's own text, not a reformatted value, reaches the database.
				dateFormatter.get().parse((String) inValue);
			} catch (ParseException e) {
				throw new RuntimeException("Invalid date format " + inValue, e);
			}
		}
		else if ( inValue instanceof Date ) {
			// Formats the instant in the default time zone, which drops the time of day.
			inValue = dateFormatter.get().format((Date)inValue);
		}
		else if ( inValue instanceof java.sql.Date ) {
			inValue = dateFormatter.get().format((java.sql.Date)inValue);
		}
		else {
			// Any other type, such as a Long, fails instead of being passed through.
			throw new RuntimeException("Invalid DateField input type " + inValue.getClass().getName());
		}
		return inValue;
	}
}
