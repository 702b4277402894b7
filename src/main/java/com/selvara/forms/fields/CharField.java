/*
 * Converts form input to a String, with strings passing through and null staying null. Numbers,
 * booleans, java.util.Date and date4j DateTime values are formatted using the JVM's default locale
 * and, for dates, its default time zone. Other types raise ValidationException with
 * UNABLE_TO_CONVERT_TYPE. Length limits come from validators that the four-argument constructor
 * adds.
 */
package com.selvara.forms.fields;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;
import com.selvara.forms.validators.MaxLengthValidator;
import com.selvara.forms.validators.MinLengthValidator;

import hirondelle.date4j.DateTime;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CharField extends Field {
	public CharField() {
		super();
	}

	public CharField(boolean required, Object initialValue) {
		super(required, initialValue);
	}

	public CharField(boolean required, Object initialValue, final Integer minLength, final Integer maxLength) {
		super(required, initialValue);

		// Either bound may be null to skip that check; each bound given becomes its own validator,
		// with the minimum added first.
		if (minLength != null) {
			addValidator(new MinLengthValidator(minLength) );
		}
		if (maxLength != null) {
			addValidator(new MaxLengthValidator(maxLength)
			);
		}
	}

	public static CharField optionalCharField() {
		return new CharField();
	}

	public static CharField requiredCharField() {
		return new CharField(true, null);
	}

	@Override
	public Object toJava(Object input) throws ValidationException {
		Object value;
		value = super.toJava(input);
		
		if (value == null)
			value = null;
		else {
			if (!(value instanceof String)) {			
				if(value instanceof Number) {
					// Output follows the default locale's grouping and decimal marks; for example,
					// 1234.5 gives "1,234.5" under an English locale.
					NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
					value = format.format(value);
				} else if(value instanceof Boolean) {
					value = String.valueOf(((Boolean) value).booleanValue());
				} else if(value instanceof Date) {
					value = SimpleDateFormat.getDateTimeInstance().format(value);
				} else if(value instanceof DateTime) {
                    DateTime dt = (DateTime) value;
                    // The DateTime is read as wall-clock time in the default zone to get an
                    // instant, which is then printed the same way as a Date.
                    long dateTimeMs = dt.getMilliseconds(TimeZone.getDefault());
                    Date date = new Date(dateTimeMs);
                    value = SimpleDateFormat.getDateTimeInstance().format(date);
                } else {
					throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(), "unable to convert type: "
							+ value);
				}
			}
		}
		return value;
	}
}
