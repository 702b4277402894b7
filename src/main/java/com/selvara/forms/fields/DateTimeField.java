/*
 * Converts form input into a date4j DateTime. Strings are parsed with a caller-supplied DateFormat
 * or, without one, a shared per-zone list of default patterns read in sourceTimeZone. Numbers and
 * java.util.Date values are taken as instants and expressed in sourceTimeZone, while a DateTime
 * passes through and null stays null. Failures raise ValidationException:
 * UNABLE_TO_PARSE_DATE_TIME for unreadable strings, UNABLE_TO_CONVERT_TYPE for other types.
 */
package com.selvara.forms.fields;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateTimeField extends Field {
	/**
	 * Tried in order and the first success wins; parse reads a prefix, so any text after the part
	 * a pattern matches is not read. Each pattern with a zone comes before the pattern that reads
	 * its prefix, so a zone offset is not left unread.
	 */
	private static final String[] DEFAULT_DATE_TIME_FORMATS = new String[] { 
		"yyyy-MM-dd HH:mm:ss.SSSZ",
		"yyyy-MM-dd HH:mm:ss", 
		"yyyy-MM-dd HH:mmZ", 
		"yyyy-MM-dd HH:mm", 
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZZZ"
	};
	
	/**
	 * Static, so every instance shares it; getFormatsForTimeZone fills an entry on the first
	 * request for a zone and reuses it afterwards.
	 */
	private static final Map<TimeZone, List<DateFormat>> DATE_TIME_FORMATS = new HashMap<TimeZone, List<DateFormat>>();
	
	private DateFormat dateFormat = null;

	private TimeZone sourceTimeZone = TimeZone.getTimeZone("UTC");

	public DateTimeField() {
		super();
	}

	public DateTimeField(boolean required, Object initialValue) {
		super(required, initialValue);
	}

	public DateTimeField(boolean required, Object initialValue, String dateTimeFormat, String timezoneForFormat) {
		super(required, initialValue);

		// With a pattern, the zone only sets how that pattern reads text, and sourceTimeZone stays
		// UTC. Without one, the zone becomes sourceTimeZone, which governs the default patterns
		// and numeric and Date inputs. An unknown zone ID makes TimeZone.getTimeZone return GMT.
		if(dateTimeFormat != null && dateTimeFormat.length() > 0) {
			SimpleDateFormat df = new SimpleDateFormat(dateTimeFormat, Locale.US); 
			df.setTimeZone(TimeZone.getTimeZone(timezoneForFormat));

			this.dateFormat = df;
		} else {
			this.sourceTimeZone = TimeZone.getTimeZone(timezoneForFormat);
		}
	}

	/**
	 * sourceTimeZone stays UTC here, so numeric and Date inputs come out in UTC.
	 */
	public DateTimeField(boolean required, Object initialValue, DateFormat dateFormat) {
		super(required, initialValue);
		this.dateFormat = dateFormat;
	}
	
	/**
	 * The given zone drives both the default string patterns and the zone of numeric and Date
	 * results.
	 */
	public DateTimeField(boolean required, Object initialValue, TimeZone timezoneForFormat) {
		super(required, initialValue);
		
		this.sourceTimeZone = timezoneForFormat;
	}
	

	public static DateTimeField optionalDateTimeField() {
		return new DateTimeField();
	}

	public static DateTimeField requiredDateTimeField() {
		return new DateTimeField(true, null);
	}


	@Override
	public Object toJava(final Object input) throws ValidationException {
		/*
		 * Conversions are done with the Date4J library.
		 */
		
		Object value = super.toJava(input);

		if(value == null) {
			value = null;
		} else if(!(value instanceof DateTime)) {
			boolean done = false;

			if (value instanceof String) {
				final List<DateFormat> datesToTry;

				if(dateFormat != null) {
					datesToTry = Arrays.asList(dateFormat);
				} else {
					datesToTry = getFormatsForTimeZone(sourceTimeZone);
				}

				for(final DateFormat df : datesToTry ) {
					try {
						final Date date = df.parse((String) value);
						// Whatever zone parsed the text, the result is built in UTC. For example,
						// with sourceTimeZone Europe/Paris, "2014-01-01 12:00" matches yyyy-MM-dd
						// HH:mm, reads as 11:00 UTC, and yields 2014-01-01 11:00.
						value = DateTime.forInstant(date.getTime(), TimeZone.getTimeZone("UTC"));
						
						done = true;

						break;
					} catch(ParseException pe) {}
				}

				// value still holds the original string here, so the message quotes the input.
				if(!done) {
					throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_PARSE_DATE_TIME.getCode(), "unable to parse datetime: " + value);
				}
			} else if(value instanceof Long) {
				value = DateTime.forInstant((Long) value, sourceTimeZone);
				done = true;
			} else if(value instanceof Integer) {
				// Integer values are taken as seconds
				value = DateTime.forInstant(((Integer) value).longValue() * 1000, sourceTimeZone);
				done = true;
			} else if(value instanceof Double) {
				// Doubles count milliseconds like Long values and are truncated, so 1500.9 becomes
				// 1500.
				value = DateTime.forInstant(((Double) value).longValue(), sourceTimeZone);
				done = true;
			} else if (value instanceof Date) {
				value = DateTime.forInstant(((Date) value).getTime(), sourceTimeZone);
				done = true;
			}

			// Reached for any other type, such as Short or Float, because only the branches above
			// set done.
			if(!done) {
				throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(), "unable to convert type: "
						+ value);
			}
		}

		return value;
	}


	/**
	 * Returns the cached list for the zone, or builds one SimpleDateFormat per default pattern in
	 * the same order, each set to that zone, and stores the new list.
	 */
	private List<DateFormat> getFormatsForTimeZone(final TimeZone timeZone) {
		List<DateFormat> result = DATE_TIME_FORMATS.get(timeZone);
		
		if(result == null) {
			result = new ArrayList<DateFormat>();
			
			for(final String format : DEFAULT_DATE_TIME_FORMATS) {
				final SimpleDateFormat df = new SimpleDateFormat(format, Locale.US); 
				df.setTimeZone(timeZone);
				
				result.add(df);
			}
			
			DATE_TIME_FORMATS.put(timeZone, result);
		} 
		
		return result;
	}
}
