/*
 * Converts form input to a Boolean. A Boolean from Field.toJava passes through and null stays
 * null. Numbers become true unless their int value is zero, and strings must match one of two
 * fixed word lists. Anything else raises ValidationException: UNABLE_TO_PARSE_BOOLEAN for
 * unmatched strings, UNABLE_TO_CONVERT_TYPE for other types.
 */
package com.selvara.forms.fields;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BooleanField extends Field {
	/**
	 * Matched exactly after lowercasing and with no trimming, so "Oui" gives true but " yes"
	 * fails.
	 */
	private static final List<String> YES_STRING_VALUES = Arrays.asList("yes", "y", "true", "t", "1", "oui");
	private static final List<String> NO_STRING_VALUES = Arrays.asList("no", "n", "false", "f", "0", "non", "none", "null");
	
	public BooleanField() {
		super();
	}

	public BooleanField(final boolean required, final Object initialValue) {
		super(required, initialValue);
	}

	public static BooleanField optionalBooleanField() {
		return new BooleanField();
	}

	public static BooleanField requiredBooleanField() {
		return new BooleanField(true, null);
	}
	
	@Override
	public Object toJava(final Object input) throws ValidationException {
		Object value = super.toJava(input);
		
		if(value == null) {
			value = null;
		} else if(!(value instanceof Boolean)) {
			if(value instanceof Number) {
				// Fractions are truncated first, so 0.5 gives false while -2 gives true.
				value = (((Number) value).intValue()) != 0;
			} else if(value instanceof String) {
				final String extractedString = ((String) value).toLowerCase(Locale.ENGLISH);
				
				if(YES_STRING_VALUES.contains(extractedString)) {
					value = true;
				} else if(NO_STRING_VALUES.contains(extractedString)) {
					value = false;
				} else {
					throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_PARSE_BOOLEAN.getCode(), "unable to parse boolean: " + value);
				}
			} else {
				throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(), "unable to convert type: "
						+ value);
			}
		}
		
		return value;
	}
}
