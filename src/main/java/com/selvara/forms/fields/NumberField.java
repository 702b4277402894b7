package com.selvara.forms.fields;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;
import com.selvara.forms.validators.MaxValueValidator;
import com.selvara.forms.validators.MinValueValidator;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Abstract Number Field
 *
 */
public abstract class NumberField extends Field {
	
	/** Locale used to parse string input values */
	private Locale locale = Locale.US;
	
	/**
	 * Constructor
	 */
	public NumberField() {
		super();
	}
	
	/**
	 * Constructor
	 * @param required boolean indicating if this field is required
	 * @param initialValue initial value for this field
	 */
	public NumberField(boolean required, Object initialValue) {
		super(required, initialValue);
	}
	
	/**
	 * Constructor
	 * @param required boolean indicating if this field is required
	 * @param initialValue initial value for this field
	 * @param minValue minimum value...
	 * @param maxValue maximum value...
	 */
	public NumberField(boolean required, Object initialValue, Number minValue, Number maxValue) {
		super(required, initialValue);
		// Null bounds add no validator.
		if (minValue != null) {
			this.addValidator(new MinValueValidator(minValue));
		}
		if (maxValue != null) {
			this.addValidator(new MaxValueValidator(maxValue));
		}
	}
	
	/* (non-Javadoc)
	 * @see com.selvara.forms.fields.Field#toJava(java.lang.Object)
	 */
	@Override
	public Object toJava(Object value) throws ValidationException {
		Number extractValue = null;
		value = super.toJava(value);
		if (value == null) {
			extractValue = null;
		} else if (value instanceof Number) {
			// Number inputs skip locale parsing and go straight to the subclass conversion.
			try {
				extractValue = this.cleanedNumber((Number)value);
			} catch (NumberFormatException e) {
				throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_PARSE_NUMBER.getCode(),
											  "unable to parse number: " + value + ": " + e.getLocalizedMessage());
			}
		} else if (value instanceof String) {
			try {
				// With the default Locale.US, "1,234.5" parses to 1234.5; setLocale changes the
				// separators. The whole text must be a number, so "12abc", "" or "abc" throws
				// ParseException.
				DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(this.locale);
				ParsePosition position = new ParsePosition(0);
				Number parsed = decimalFormat.parse((String)value, position);
				if (parsed == null || position.getIndex() < ((String)value).length()) {
					throw new ParseException((String)value, position.getIndex());
				}
				// DecimalFormat returns a Long when the text is integral and fits, otherwise a
				// Double. So the Number overload of cleanedNumber is the one used here.
				extractValue = this.cleanedNumber(parsed);
			} catch (ParseException e) {
				throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_PARSE_NUMBER.getCode(),
											  "unable to parse number: " + value + ": " + e.getLocalizedMessage());			
			} catch (NumberFormatException e) {
				throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_PARSE_NUMBER.getCode(),
											  "unable to parse number: " + value + ": " + e.getLocalizedMessage());			
			}
		}  else {
			// Any other type, such as a Boolean, is rejected rather than converted through
			// toString.
			throw new ValidationException(DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(),
										  "unable to convert type: " +  value);
		}
		
		return extractValue;
	}
	

	/**
	 * Changes locale
	 * @param locale an instance of {@link java.util.Locale}
	 */
	public final void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	/**
	 * Gets the cleaned number.
	 * @param value the input number value
	 * @return the cleaned number
	 */
	public abstract Number cleanedNumber(Number value);
	
	/**
	 * Gets the cleaned number.
	 * @param value the input number value
	 * @return cleaned number
	 * @throws NumberFormatException
	 */
	public abstract Number cleanedNumber(String value) throws NumberFormatException;

}
