/*
 * Converts date-time columns, stored as UTC text with millisecond precision, to date4j DateTime
 * values in the device's default time zone. Reading supports only a DateTime receiver class.
 * Writing accepts either a local date-time string or a DateTime, turns it into an instant, and
 * formats that instant through a per-thread UTC formatter.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeField extends Field {

    public final static String DATETIMEFIELD_TYPE = "DateTimeField";

	// date times are stored as UTC strings
	private final ThreadLocal<DateFormat> dateTimeFormatter = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			// Each thread gets its own instance because SimpleDateFormat is not thread-safe.
			// Fixing the zone to UTC makes format() print any instant as UTC wall-clock time
			// whatever the device zone.
			SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
			simpleFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			return simpleFormatter;
		}
	};


    public DateTimeField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable, boolean canBeBlank, boolean hasDBIndex) {
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, false);
    }

    public DateTimeField(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable, boolean canBeBlank, boolean hasDBIndex, boolean isUnique) {
        super(receiverClass, isPrimaryKey, nullable, canBeBlank, hasDBIndex, isUnique);
    }

    @Override
    public String getType() {
        return DATETIMEFIELD_TYPE;
    }

	@Override
	public Object toReceiver(Cursor c, int colIdx) {
		DateTime dateTime = null;
		if (!c.isNull(colIdx)) {
			if ( getReceiverClass() == DateTime.class ) {
				DateTime utcDateTime = new DateTime(c.getString(colIdx));
				// The stored text is read as UTC wall-clock time and shifted into the default
				// zone. With a default zone of UTC+2, a stored 08:00 comes back as 10:00.
				dateTime = utcDateTime.changeTimeZone(TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
			}
			else {
				// This is reached only for non-null columns, so a null value still returns null
				// whatever the receiver class.
				throw new RuntimeException("Invalid DateTimeField receiver class");
			}
		}
		return dateTime;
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
		Date utcDate = null;
		if ( inValue instanceof String ) {
			// parse the local date time string and convert it to UTC
			DateTime inDate = new DateTime((String)inValue);
			inDate = inDate.changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
			// The shifted value is already UTC, so its milliseconds are computed with the UTC
			// zone. With a default zone of UTC+2, a local 10:00 becomes 08:00 and is stored as
			// that time with .000 milliseconds.
			utcDate = new Date(inDate.getMilliseconds(TimeZone.getTimeZone("UTC")));
		}
		else if ( inValue instanceof DateTime ) {
			// A DateTime is taken as local time, so the default zone supplies its offset. The
			// stored text matches the string path for the same wall-clock value.
			utcDate = new Date(((DateTime) inValue).getMilliseconds(TimeZone.getDefault()));
		}
		else {
			// Any other type, including java.util.Date, is rejected.
			throw new RuntimeException("Invalid DateTimeField input type " + inValue.getClass().getName());
		}
		inValue = dateTimeFormatter.get().format(utcDate);
		return inValue;
	}
}
