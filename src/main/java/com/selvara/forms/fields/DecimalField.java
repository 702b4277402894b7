package com.selvara.forms.fields;

import com.selvara.forms.validators.MaxValueValidator;
import com.selvara.forms.validators.MinValueValidator;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Forms field for big number value... Big Decimals in this case: it save you from dev errors when using float or double!
 * In case of currency like euro, please do NOT use float/double because of rounded error calculations
 *
 */
public class DecimalField extends NumberField {
	
	/**
	 * Precision 0 is passed to MathContext, where it means unlimited significant digits. A
	 * negative value makes MathContext throw IllegalArgumentException when a value is cleaned.
	 */
	private int precision = 0;
	/**
	 * Digits kept after the decimal separator. With the default of 10, 2.5 becomes 2.5000000000.
	 */
	private int scale = 10;
	
	/**
	 * Constructor
	 */
	public DecimalField() {
		super();
	}
	
	/**
	 * Constructor
	 * @param required boolean indicating if this field is required
	 * @param initialValue initial value for this field
	 */
	public DecimalField(boolean required, Object initialValue) {
		super(required, initialValue);
	}
	
	/**
	 * Constructor
	 * @param required boolean indicating if this field is required
	 * @param initialValue initial value for this field
	 * @param minValue minimum value...
	 * @param maxValue maximum value...
	 */
	public DecimalField(boolean required, Object initialValue, String minValue, String maxValue) {
		super(required, initialValue);
		// Null or empty bounds add no validator. A non-numeric bound makes the BigDecimal
		// constructor throw NumberFormatException here, when the field is constructed.
		if (minValue != null && minValue.length() != 0) {
			BigDecimal decimalMinValue = new BigDecimal(minValue);
			this.addValidator(new MinValueValidator(decimalMinValue));
		}
		
		if (maxValue != null && maxValue.length() != 0) {
			BigDecimal decimalMaxValue = new BigDecimal(maxValue);
			this.addValidator(new MaxValueValidator(decimalMaxValue));
		}
	}
	
	/**
	 * Constructor
	 * @param required boolean indicating if this field is required
	 * @param initialValue initial value for this field
	 * @param minValue minimum value...
	 * @param maxValue maximum value...
	 * @param precision number of significant digits used when parsing (0 for unlimited)
	 * @param scale number of digits following the decimal separator
	 */
	public DecimalField(boolean required, Object initialValue, String minValue, String maxValue, int precision, int scale) {
		super(required, initialValue);
		if (minValue != null && minValue.length() != 0) {
			BigDecimal decimalMinValue = new BigDecimal(minValue);
			this.addValidator(new MinValueValidator(decimalMinValue));
		}

		if (maxValue != null && maxValue.length() != 0) {
			BigDecimal decimalMaxValue = new BigDecimal(maxValue);
			this.addValidator(new MaxValueValidator(decimalMaxValue));
		}
		this.precision = precision;
		this.scale = scale;
	}
	
	/**
	 * Constructor
	 * @return optional decimal field
	 */
	public static DecimalField optionalDecimalField() {
		return new DecimalField();
	}
	
	/**
	 * Constructor
	 * @return required decimal field
	 */
	public static DecimalField requiredDecimalField() {
		return new DecimalField(true, null);
	}

	/* (non-Javadoc)
	 * @see com.selvara.forms.fields.NumberField#cleanedNumber(java.lang.Number)
	 */
	@Override
	public Number cleanedNumber(Number value) {
		// BigDecimal inputs are returned unchanged, with no precision or scale applied. Other
		// numbers go through toString, so a Double 0.1 becomes exactly 0.1 rather than its binary
		// expansion.
		if (!(value instanceof BigDecimal)) {
			MathContext mc = new MathContext(this.precision);
			// Precision rounds half up, then the scale truncates toward zero. With precision 0 and
			// scale 2, -3.149 gives -3.14; with precision 3 and scale 2, 1.2389 gives 1.24.
			value = (new BigDecimal(value.toString(), mc)).setScale(this.scale, BigDecimal.ROUND_DOWN);
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see com.selvara.forms.fields.NumberField#cleanedNumber(java.lang.String)
	 */
	@Override
	public Number cleanedNumber(String value) {
		MathContext mc = new MathContext(this.precision);
		return (new BigDecimal(value, mc)).setScale(this.scale, BigDecimal.ROUND_DOWN);
	}

}
