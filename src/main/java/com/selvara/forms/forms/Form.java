package com.selvara.forms.forms;

import com.selvara.forms.fields.Field;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract Form
 *
 */
public abstract class Form {
	
	/** represents key used currently for non field error check */
	public static final String NON_FIELD_ERRORS_KEY = "Form.NON_FIELD_ERRORS_KEY";
	
	/** map containing data used in this form */
	private Map<String, Object> data = null;
	
	/** clean data, to use after into the application context */
	private Map<String, Object> cleanedData = null;
	
	/** map containing all validation exception map message for a form */
	private Map<String, ValidationException> validationExceptions = null;
	
	/** forms fields! each forms should (has) a least one field */
	private Map<String, Field> fields = null;
	
	/**
	 * Constructor
	 * @param data data used for this form... if data is null, we will create an empty map
	 */
	public Form(Map<String, Object> data) {
		super();
		// The caller's map is kept by reference. Entries changed directly in it are read by the
		// next clean but do not reset cached results, unlike setValueForProperty.
		if (data != null) {
			this.data = data;
		} else {
			this.data = new HashMap<String, Object>();
		}
	}
	
	/**
	 * Checks if form is valid... Lazily, if this exception is not existing, the call populate fields/clean fields and clean form...
	 * @return true, if is valid
	 */
	public final boolean isValid() {
		// The first call runs the full clean. Later calls reuse the cached errors until
		// setValueForProperty clears them.
		return this.getValidationExceptions() == null || this.getValidationExceptions().isEmpty();
	}
	
	/**
	 * Register a new field.
	 * @param propertyName the property name
	 * @param field the field
	 */
	public void registerField(String propertyName, Field field) throws IllegalArgumentException {
		// Rejecting an empty name also keeps the clean hook lookup from failing in substring.
		if (propertyName == null || field == null || propertyName.length() == 0) {
			throw new IllegalArgumentException("cannot register a null or empty property/field : " + propertyName + "/" + field);
		}
		
		// getFields may trigger populateFields on first use, which registers the declared fields
		// before this duplicate check.
		if (this.getFields().containsKey(propertyName)) {
			throw new IllegalArgumentException(propertyName + " property is already registered in this form, cannot override it");
		}
		
		this.getFields().put(propertyName, field);
	}
	
	/**
	 * Gets the fields, lazily instantiate it and call populate fields....
	 * @return the fields
	 */
	private final Map<String, Field> getFields() {
		if (this.fields == null) {
			// The map is assigned before populateFields runs because populateFields calls
			// registerField, which calls back here. Assigning it afterwards would recurse without
			// end.
			this.fields = new HashMap<String, Field>();
			this.populateFields();
		}
		return this.fields;
	}
	
	/**
	 * Abstract method called to populate fields..
	 * You must declare them as members and uses the registerField method towards them 
	 */
	protected abstract void populateFields();

	/**
	 * Sets the value for property.
	 * @param value the value
	 * @param propertyName the property name
	 */
	public final void setValueForProperty(Object value, String propertyName) {
		this.data.put(propertyName, value);
		// Only the errors are reset. cleanedData keeps its previous content until the next
		// validation query re-cleans.
		this.validationExceptions = null;
	}
	
	/**
	 * Gets the cleaned data...
	 * @return the cleaned data
	 */
	public final Map<String, Object> getCleanedData() {
		// Null until validation has run. This getter does not trigger cleaning, so call isValid
		// first.
		return this.cleanedData;
	}
	
	/**
	 * Gets the validation exceptions.
	 * @return the validation exceptions
	 */
	public final Map<String, ValidationException> getValidationExceptions() {
		if (this.validationExceptions == null) {
			this.fullClean();
		}
		
		return this.validationExceptions;
	}
	
	/**
	 * Gets the validation exceptions readable message.
	 * @return the validation exceptions readable message
	 */
	public final String getReadableValidationExceptions() {
		StringBuilder exceptionsBuilder = new StringBuilder();
		
		if (this.getValidationExceptions() != null) {
			for (Map.Entry<String, ValidationException> entry : this.getValidationExceptions().entrySet()) {
				exceptionsBuilder.append("- '")
								 .append(entry.getKey()).append("': \n");
								 
				// Cumulated exceptions carry no message of their own, so each child is listed
				// through its toString. Entry order follows the HashMap and is not fixed.
				if (entry.getValue().getCode().equals(DefaultValidationExceptionCode.CUMULATED_EXCEPTIONS.getCode())) {
					 for(ValidationException child : entry.getValue().getChildrenExceptions()) {
						 exceptionsBuilder.append(">>").append(child).append("\n");
					 }
				} else {
					exceptionsBuilder.append(">>").append(entry.getValue().getLocalizedMessage()).append("\n");
				}
			}
		}
		
		return exceptionsBuilder.toString();
	}
	
	/**
	 * Full cleaning...
	 */
	private final void fullClean() {
		// Order matters: fields are cleaned first so that clean() sees only values that passed,
		// and postClean runs last.
		this.cleanedData = new HashMap<String, Object>(this.getFields().keySet().size());
		this.validationExceptions = new HashMap<String, ValidationException>(this.getFields().keySet().size());
				
		this.cleanFields();
		
		this.cleanForm();
		
		this.postClean();
	}
	
	/**
	 * Cleans the fields!
	 */
	private final void cleanFields() {
		for (String propertyName : this.getFields().keySet()) {
			Object value = null;
			if (this.data != null) {
				value = this.data.get(propertyName);
			}
			
			Field field = this.getFields().get(propertyName);
			try {
				Object cleanedValue = field.getCleanValue(value);
				this.cleanedData.put(propertyName, cleanedValue);
				
				// try to invoke a cleaning method on the form...
				// note that the value here is on the cleaned version on the value (converted to java, validated and valided)
				StringBuilder methodName = new StringBuilder("clean");
				methodName.append(propertyName.substring(0, 1).toUpperCase(Locale.ENGLISH))
						  .append(propertyName.substring(1, propertyName.length()));
				try {
					Class<?> cls = this.getClass();
					Method cleanPropertyMethod = null;
					while (cleanPropertyMethod == null) {
						try {
							cleanPropertyMethod = cls.getDeclaredMethod(methodName.toString(), Object.class);
						} catch (NoSuchMethodException e) {
							// The hook may be declared by a class that the form extends.
							cls = cls.getSuperclass();
							if (cls == null) {
								throw e;
							}
						}
					}
					cleanPropertyMethod.setAccessible(true);
					cleanedValue = cleanPropertyMethod.invoke(this, cleanedValue);
					// The hook's return value replaces the field's cleaned value.
					this.cleanedData.put(propertyName, cleanedValue);
				} catch (SecurityException e) {
					throw new RuntimeException(e);
				} catch (NoSuchMethodException e) {
					// don't set any exception... clean method not defined is not a problem for us..
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					// A ValidationException thrown by the hook is unwrapped and recorded like a
					// field failure; any other exception becomes a RuntimeException.
					if (e.getTargetException() instanceof ValidationException) {
						throw (ValidationException)e.getTargetException();
					} else {
						throw new RuntimeException(e);
					}
				}
			} catch (ValidationException e) {
				this.validationExceptions.put(propertyName, e);
				// A failed property is removed, so cleanedData only holds values that passed.
				this.cleanedData.remove(propertyName);
			}
		}
	}

	/**
	 * Cleans the form done!
	 */
	private final void cleanForm() {
		try {
			// The map returned by clean() replaces cleanedData. When clean() throws, the field
			// values stay and the error is stored under NON_FIELD_ERRORS_KEY.
			this.cleanedData = this.clean();
		} catch (ValidationException e) {
			this.validationExceptions.put(NON_FIELD_ERRORS_KEY, e);
		}
	}
	/**
	 * Clean form where user can override this method to add his own stuff...
	 * @return the map data<key,object>
	 * @throws ValidationException
	 */
	protected Map<String, Object> clean() throws ValidationException {
		return this.cleanedData;
	}
	
	/**
	 * Define a hook called post the cleanForm...
	 */
	protected void postClean() {
		/* Do nothing here by default... */
	}

	
}
