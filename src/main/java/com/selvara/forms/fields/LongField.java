package com.selvara.forms.fields;

/**
 * Long field
 *
 */
public class LongField extends NumberField {

	/**
	 * Constructor
	 */
	public LongField() {
		super();
	}
	
	/**
	 * Constructor
	 * @param required boolean indicating if this field is required
	 * @param initialValue initial value for this field
	 */
	public LongField(boolean required, Object initialValue) {
		super(required, initialValue);
	}
	
	/**
	 * Constructor
	 * @param required boolean indicating if this field is required
	 * @param initialValue initial value for this field
	 * @param minValue minimum value...
	 * @param maxValue maximum value...
	 */
	public LongField(boolean required, Object initialValue, Long minValue, Long maxValue) {
		super(required, initialValue, minValue, maxValue);
	}
	
	/**
	 * Constructor
	 * @return optional long field
	 */
	public static LongField optionalLongField() {
		return new LongField();
	}
	
	/**
	 * Constructor
	 * @return required long field
	 */
	public static LongField requiredLongField() {
		return new LongField(true, null);
	}

	/**
	 * Gets the cleaned number.
	 * @param value the value
	 * @return the cleaned number
	 */
	@Override
	public Number cleanedNumber(Number value) {
		if (!(value instanceof Long)) {
			// longValue truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3. A Double
			// beyond the long range is clamped to Long.MAX_VALUE or Long.MIN_VALUE.
			value = value.longValue();
		}
		return value;
	}

	/**
	 * Gets the cleaned number.
	 * @param value the value 
	 * @return the cleaned number
	 */
	@Override
	public Number cleanedNumber(String value) {
		// Long.parseLong ignores the field locale, so "1,000" throws NumberFormatException.
		return Long.parseLong(value);
	}	
}
