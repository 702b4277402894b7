package com.selvara.forms.fields;

import android.util.Log;

import com.selvara.forms.forms.ValidationException;
import com.selvara.forms.validators.RequiredValueValidator;
import com.selvara.forms.validators.Validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an abstract form field
 *
 */
public class Field {

	/** indicate if this field is required or not */
	private boolean required = false;
	
	/** initial value for this field */
	private Object initialValue = null;
	
	/** list of all validators */
	private List<Validator> validators = null;
	
	/**
	 * Constructor
	 */
	public Field() {
		super();
	}
	
	/**
	 * Constructor
	 */
	public Field(Object initialValue) {
		super();
		this.initialValue = initialValue;
	}
	
	/**
	 * Constructor
	 * @param required indicates if this field is required
	 */
	public Field(boolean required) {
		super();
		this.required = required;
	}
	
	/**
	 * Constructor
	 * @param required indicates if this field is required
	 * @param initialValue self explained
	 */
	public Field(boolean required, Object initialValue) {
		super();
		this.required = required;
		this.initialValue = initialValue;
	}
	
	/**
	 * Adds a new validator
	 * @param validator
	 */
	public final void addValidator(Validator validator) {
		// The list is created on the first add, so null means no validator was added. Validators
		// run in insertion order.
		if (this.validators == null) {
			this.validators = new ArrayList<Validator>();
		}
		this.validators.add(validator);
	}
	
	/**
	 * Gets the cleaned value, validates it and runs validators...
	 * @param value the value
	 * @return the clean time value
	 * @throws ValidationException the validation exception
	 */
	public final Object getCleanValue(Object value) throws ValidationException {
		// Order matters. The value is converted first, so parse errors are reported before the
		// required check. Custom validators only run once the required check has passed, and for
		// an optional empty field they receive null.
		Object extractValue = toJava(value);
		this.validate(extractValue);
		this.runValidators(extractValue);
		return extractValue;
	}
	
	/**
	 * Turn a value into it specific object value
	 * @param value the value
	 * @return the cleaned value
	 * @throws ValidationException the validation exception
	 */
	public Object toJava(Object value) throws ValidationException {
		return value;
	}
	
	/**
	 * Basically check if value is not null (yes is is too verbose :))
	 * @param value the value
	 * @throws ValidationException the form validation exception
	 */
	public void validate(Object value) throws ValidationException {
		if (this.required) {
			new RequiredValueValidator().validate(value);
		}
	}
	
	/**
	 * Runs all the validators
	 * @param value the value
	 * @throws ValidationException the validation exception
	 */
	private final void runValidators(Object value) throws ValidationException {
		if (this.validators != null) {
			// Every validator runs even after one fails. All failures are wrapped in one
			// CUMULATED_EXCEPTIONS exception so every error is reported at once. Only
			// ValidationException is caught; other exceptions propagate.
			List<ValidationException> exceptions = new ArrayList<ValidationException>();
			
			for (Validator validator : this.validators) {
				try {
					validator.validate(value);
				} catch (ValidationException e) {
					exceptions.add(e);
				}
			}
			
			if (!exceptions.isEmpty()) {
				throw new ValidationException(exceptions);
			}
			
			
		}		
	}	
	
	/**
	 * Gets the string representation for the given value.
	 * @param value the value
	 * @return the string representation for value
	 */
	public final String getStringRepresentationForValue(Object value) {
		try {
			// Returns null both when the value is invalid and when it cleans to null. The failure
			// is only logged, at verbose level.
			Object extractValue = this.getCleanValue(value);
			if (extractValue != null) {
				return extractValue.toString();
			}
		} catch (ValidationException e) {
			Log.v(this.getClass().getName(), e.getLocalizedMessage());
		}
		
		return null;
	}
	
	/**
	 * Checks if is required.
	 * @return true, if is required
	 */
	public final boolean isRequired() {
		return this.required;
	}
	
	/**
	 * Gets the initial value.
	 * @return the initial value
	 */
	public final Object getInitialValue() {
		return this.initialValue;
	}
}
