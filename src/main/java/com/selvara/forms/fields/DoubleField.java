package com.selvara.forms.fields;

/**
 * Double Field
 *
 */
public class DoubleField extends NumberField {

	/**
	 * Constructor
	 */
	public DoubleField() {
		super();
	}
	
	/**
	 * Constructor
	 * @param required boolean indicating if this field is required
	 * @param initialValue initial value for this field
	 */
	public DoubleField(boolean required, Object initialValue) {
		super(required, initialValue);
	}
	
	/**
	 * Constructor
	 * @param required boolean indicating if this field is required
	 * @param initialValue initial value for this field
	 * @param minValue minimum value...
	 * @param maxValue maximum value...
	 */
	public DoubleField(boolean required, Object initialValue, Double minValue, Double maxValue) {
		super(required, initialValue, minValue, maxValue);
	}
	
	/**
	 * Constructor
	 * @return optional double field
	 */
	public static DoubleField optionalDoubleField() {
		return new DoubleField();
	}
	
	/**
	 * Constructor
	 * @return required double field
	 */
	public static DoubleField requiredDoubleField() {
		return new DoubleField(true, null);
	}
	
	/**
	 * Gets the cleaned number.
	 * @param value the value
	 * @return the cleaned number
	 */
	@Override
	public Number cleanedNumber(Number value) {
		if (!(value instanceof Double)) {
			// Other Number types are converted with doubleValue, so a Long above 2^53 or a long
			// BigDecimal loses its low digits.
			value = value.doubleValue();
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
		// Double.parseDouble ignores the field locale and throws NumberFormatException on bad
		// text. toJava never calls this overload; it parses strings with DecimalFormat and passes
		// the resulting Number on.
		return Double.parseDouble(value);
	}

}
