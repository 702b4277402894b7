/*
 * Converts form input into a java.util.Date. Strings are parsed with the caller's DateFormat if
 * one was set, or with the shared yyyy-MM-dd pattern otherwise. Long, Integer and Double values
 * are read as milliseconds since the epoch. A Date passes through and null stays null; anything
 * else raises ValidationException, UNABLE_TO_PARSE_DATE or UNABLE_TO_CONVERT_TYPE.
 */
package com.selvara.forms.fields;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateField extends Field {
	
	private static final List<DateFormat> DATE_FORMATS;
	static {
		DATE_FORMATS = new ArrayList<DateFormat>();
		
		// No zone is set on this pattern, so it reads dates in the JVM's default time zone, unlike
		// the pattern built by the string constructor.
		DATE_FORMATS.add(new SimpleDateFormat("yyyy-MM-dd", Locale.US));
	}
	
	private DateFormat dateFormat = null;
	
	public DateField() {
		super();
	}

	public DateField(boolean required, Object initialValue) {
		super(required, initialValue);
	}
	
	public DateField(final boolean required, final Object initialValue, final String dateFormat) {
		super(required, initialValue);
		
		// A null or empty pattern leaves dateFormat null, so parsing falls back to DATE_FORMATS; a
		// pattern built here reads text as UTC.
		if(dateFormat != null && dateFormat.length() > 0) {
			final SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			this.dateFormat = df;
		}
	}
	
	public DateField(final boolean required, final Object initialValue, final DateFormat dateFormat) {
		super(required, initialValue);
		this.dateFormat = dateFormat;
	}
	
	public static DateField optionalDateField() {
		return new DateField();
	}

	public static DateField requiredDateField() {
		return new DateField(true, null);
	}

	
	@Override
	public Object toJava(Object input) throws ValidationException {
		Object extracted = super.toJava(input);
		
		if(extracted == null) {
			extracted = null;
		} else if(!(extracted instanceof Date)) {
			boolean done = false;
			
			if(extracted instanceof String) {
				final List<DateFormat> datesToTry;
				
				if(dateFormat != null) {
					datesToTry = Arrays.asList(dateFormat);
				} else {
					datesToTry = DATE_FORMATS;
				}
				
				for(final DateFormat df : datesToTry ) {
					try {
						// parse reads from the start and may stop early, so "2014-03-05 junk"
						// still yields 5 March 2014. On failure, extracted keeps the input string
						// for the error message.
						extracted = df.parse((String) extracted);
						
						done = true;
						
						break;
					} catch(ParseException pe) {}
				}
				
				if(!done) {
					throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_PARSE_DATE.getCode(), "unable to parse date: " + extracted);
				}
			} else if(extracted instanceof Long) {
				extracted = new Date((Long) extracted);
				done = true;
			} else if(extracted instanceof Integer) {
				extracted = new Date(Long.valueOf((Integer) extracted));
				done = true;
			} else if(extracted instanceof Double) {
				// Truncated to whole milliseconds, so 1500.9 becomes 1500 ms after the epoch.
				extracted = new Date(((Double) extracted).longValue());
				done = true;
			}

			if(!done) {
				throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(), "unable to convert type: "
						+ extracted);
			}
		}
		
		return extracted;
	}
}
