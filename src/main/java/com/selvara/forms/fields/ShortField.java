package com.selvara.forms.fields;

/**
 * Short field
 *
 */
public class ShortField extends NumberField {

	/**
	 * Constructor
	 */
	public ShortField() {
		super();
	}
	
	/**
	 * Constructor
	 * @param required boolean indicating if this field is required
	 * @param initialValue initial value for this field
	 */
	public ShortField(boolean required, Object initialValue) {
		super(required, initialValue);
	}
	
	/**
	 * Constructor
	 * @param required boolean indicating if this field is required
	 * @param initialValue initial value for this field
	 * @param minValue minimum value...
	 * @param maxValue maximum value...
	 */
	public ShortField(boolean required, Object initialValue, Short minValue, Short maxValue) {
		super(required, initialValue, minValue, maxValue);
	}
	
	/**
	 * Constructor
	 * @return optional short field
	 */
	public static ShortField optionalShortField() {
		return new ShortField();
	}
	
	/**
	 * Constructor
	 * @return required short field
	 */
	public static ShortField requiredShortField() {
		return new ShortField(true, null);
	}
	
	
	/**
	 * Gets the cleaned number.
	 * @param value the value
	 * @return the cleaned number
	 */
	@Override
	public Number cleanedNumber(Number value) {
		if (!(value instanceof Short)) {
			// A value outside the short range is refused instead of wrapping.
			if (value.longValue() < Short.MIN_VALUE || value.longValue() > Short.MAX_VALUE) {
				throw new NumberFormatException("out of the short range: " + value);
			}
			value = value.shortValue();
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
		return Short.parseShort(value);
	}
}
