package com.selvara.forms.fields;

/**
 * Integer field
 *
 */
public class IntegerField extends NumberField {

	/**
	 * Constructor
	 */
	public IntegerField() {
		super();
	}
	
	/**
	 * Constructor
	 * @param required boolean indicating if this field is required
	 * @param initialValue initial value for this field
	 */
	public IntegerField(boolean required, Object initialValue) {
		super(required, initialValue);
	}
	
	/**
	 * Constructor
	 * @param required boolean indicating if this field is required
	 * @param initialValue initial value for this field
	 * @param minValue minimum value...
	 * @param maxValue maximum value...
	 */
	public IntegerField(boolean required, Object initialValue, Integer minValue, Integer maxValue) {
		super(required, initialValue, minValue, maxValue);
	}
	
	
	/**
	 * Constructor
	 * @return optional integer field
	 */
	public static IntegerField optionalIntegerField() {
		return new IntegerField();
	}
	
	/**
	 * Constructor
	 * @return required intger field
	 */
	public static IntegerField requiredIntegerField() {
		return new IntegerField(true, null);
	}

	/**
	 * Gets the cleaned number.
	 * @param value the value
	 * @return the cleaned number
	 */
	@Override
	public Number cleanedNumber(Number value) {
		if (!(value instanceof Integer)) {
			// intValue truncates: 3.9 becomes 3. A value outside the int range, such as a Long
			// 2147483648, is refused instead of wrapping before the min/max validators see it.
			if (value.longValue() < Integer.MIN_VALUE || value.longValue() > Integer.MAX_VALUE) {
				throw new NumberFormatException("out of the int range: " + value);
			}
			value = value.intValue();
		}
		return value;
	}

	/**
	 * Gets the cleaned number from a string input.
	 * @param value the value
	 * @return the cleaned number
	 */
	@Override
	public Number cleanedNumber(String value) {
		// Integer.parseInt rejects decimals such as "3.5", and values outside the int range, with
		// NumberFormatException.
		return Integer.parseInt(value);
	}

	
}
