package com.selvara.forms.forms;

import com.selvara.forms.annotations.BooleanFieldMarker;
import com.selvara.forms.annotations.CharFieldMarker;
import com.selvara.forms.annotations.DateFieldMarker;
import com.selvara.forms.annotations.DateTimeFieldMarker;
import com.selvara.forms.annotations.DecimalFieldMarker;
import com.selvara.forms.annotations.DoubleFieldMarker;
import com.selvara.forms.annotations.IntegerFieldMarker;
import com.selvara.forms.annotations.LongFieldMarker;
import com.selvara.forms.annotations.ShortFieldMarker;
import com.selvara.forms.fields.BooleanField;
import com.selvara.forms.fields.CharField;
import com.selvara.forms.fields.DateField;
import com.selvara.forms.fields.DateTimeField;
import com.selvara.forms.fields.DecimalField;
import com.selvara.forms.fields.DoubleField;
import com.selvara.forms.fields.IntegerField;
import com.selvara.forms.fields.LongField;
import com.selvara.forms.fields.ShortField;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Represents a form pattern where all the fields are declared as members variables/annotations.
 * For instance, a login/register form contains always a username and password field. And all forms are not like this (where we want to override this field).
 * In this scenario, this form pattern is very handy!
 *
 */
public class DeclarativeForm extends Form {
	
	/**
	 * Constructor
	 * @param data the map where key represents property names and property values...
	 */
	public DeclarativeForm(Map<String, Object> data) {
		// Field members are not read here. They are read lazily on first access to the fields, by
		// which time subclass field initializers have run.
		super(data);
	}

	/**
	 * Populate the fields.
	 */
	@Override
	protected void populateFields() {
		// Walks from the concrete class up through its superclasses, stopping before
		// DeclarativeForm, or past Object for a plain DeclarativeForm, so subclass members are
		// registered before inherited ones. A member name declared at two levels makes
		// registerField throw IllegalArgumentException.
		Class<?> cls = this.getClass();
		while (cls != null) {
			this.populateFields(cls);
			cls = cls.getSuperclass();
			if (DeclarativeForm.class.equals(cls)) {
				cls = null;
			}
		}
	}
	
	/**
	 * Populate the fields declared by the given class, based on their annotations.
	 * @param cls the form class
	 */
	private void populateFields(Class<?> cls) {
		try {
			Field [] reflectedFields = cls.getDeclaredFields();
			for (Field reflectField : reflectedFields) {
				// The check uses the forms Field class, written in full because
				// java.lang.reflect.Field is imported. Any member whose declared type is a
				// subclass of it counts.
				if (com.selvara.forms.fields.Field.class.isAssignableFrom(reflectField.getType())) {
					com.selvara.forms.fields.Field field = this.getFieldFromAnnotation(reflectField);
					// Without a marker annotation the member's own instance is used. A null member
					// makes registerField throw IllegalArgumentException.
					if (field == null) {
						reflectField.setAccessible(true);
						field = (com.selvara.forms.fields.Field)reflectField.get(this);
					}
					// The Java member name becomes the key looked up in the data map and the
					// suffix of the clean hook in Form.
					this.registerField(reflectField.getName(), field);
				}
			}			
		} catch (IllegalAccessException e) {
			// IllegalAccessException is rethrown unchecked because populateFields cannot declare
			// checked exceptions.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Gets the field from based on its optional annotation...
	 * @param reflectField the reflect field
	 * @return the field based on its optional annotation
	 */
	private com.selvara.forms.fields.Field getFieldFromAnnotation(Field reflectField) {
		com.selvara.forms.fields.Field field = null;
		// Now i have to check all possible scenarios
		if (reflectField.isAnnotationPresent(BooleanFieldMarker.class)) {
			BooleanFieldMarker fieldMarker = reflectField.getAnnotation(BooleanFieldMarker.class);	
			field = new BooleanField(fieldMarker.required(), fieldMarker.initialValue());
			
		} else if (reflectField.isAnnotationPresent(CharFieldMarker.class)) {
			CharFieldMarker fieldMarker = reflectField.getAnnotation(CharFieldMarker.class);
			Integer minLength = null;
			// A minLength of 0 and a maxLength of Integer.MAX_VALUE are treated as no bound, so
			// these exact values cannot be set as limits.
			if (fieldMarker.minLength() != 0) {
				minLength = fieldMarker.minLength();
			}

			Integer maxLength = null;
			if (fieldMarker.maxLength() != Integer.MAX_VALUE) {
				maxLength = fieldMarker.maxLength();
			}
			field = new CharField(fieldMarker.required(), fieldMarker.initialValue(), minLength, maxLength);
			
		} else if (reflectField.isAnnotationPresent(DateFieldMarker.class)) {
			DateFieldMarker fieldMarker = reflectField.getAnnotation(DateFieldMarker.class);
			String format = null;
			
			// An empty format is passed on as null.
			if (!fieldMarker.format().equals("")) {
				format = fieldMarker.format();
			}
			
			field = new DateField(fieldMarker.required(), fieldMarker.initialValue(), format);
			
		} else if (reflectField.isAnnotationPresent(DateTimeFieldMarker.class)) {
			DateTimeFieldMarker fieldMarker = reflectField.getAnnotation(DateTimeFieldMarker.class);
			String format = null;
			if (!fieldMarker.format().equals("")) {
				format = fieldMarker.format();
			}
			
			// Unlike the format, the timezone is passed through even when empty.
			String timezone = fieldMarker.timezone();
			
			field = new DateTimeField(fieldMarker.required(), fieldMarker.initialValue(), format, timezone);
			
		} else if (reflectField.isAnnotationPresent(DoubleFieldMarker.class)) {
			DoubleFieldMarker fieldMarker = reflectField.getAnnotation(DoubleFieldMarker.class);
			Double minValue = null;
			// Double.MIN_VALUE is the smallest positive double, not the most negative one. Only a
			// minimum of exactly that value is dropped; any other value, including a negative one,
			// becomes a bound.
			if (fieldMarker.minValue() != Double.MIN_VALUE) {
				minValue = fieldMarker.minValue();
			}
			
			Double maxValue = null;
			if (fieldMarker.maxValue() != Double.MAX_VALUE) {
				maxValue = fieldMarker.maxValue();
			}
			
			field = new DoubleField(fieldMarker.required(), fieldMarker.initialValue(), minValue, maxValue);
			
		} else if (reflectField.isAnnotationPresent(IntegerFieldMarker.class)) {
			IntegerFieldMarker fieldMarker = reflectField.getAnnotation(IntegerFieldMarker.class);
			Integer minValue = null;
			// The type's own MIN_VALUE and MAX_VALUE mean no bound. The same rule holds for the
			// short and long markers below.
			if (fieldMarker.minValue() != Integer.MIN_VALUE) {
				minValue = fieldMarker.minValue();
			}
			
			Integer maxValue = null;
			if (fieldMarker.maxValue() != Integer.MAX_VALUE) {
				maxValue = fieldMarker.maxValue();
			}
			
			field = new IntegerField(fieldMarker.required(), fieldMarker.initialValue(), minValue, maxValue);
			
		} else if (reflectField.isAnnotationPresent(ShortFieldMarker.class)) {
			ShortFieldMarker fieldMarker = reflectField.getAnnotation(ShortFieldMarker.class);
			Short minValue = null;
			if (fieldMarker.minValue() != Short.MIN_VALUE) {
				minValue = fieldMarker.minValue();
			}
			
			Short maxValue = null;
			if (fieldMarker.maxValue() != Short.MAX_VALUE) {
				maxValue = fieldMarker.maxValue();
			}
			
			field = new ShortField(fieldMarker.required(), fieldMarker.initialValue(), minValue, maxValue);
			
		} else if (reflectField.isAnnotationPresent(LongFieldMarker.class)) {
			LongFieldMarker fieldMarker = reflectField.getAnnotation(LongFieldMarker.class);
			Long minValue = null;
			if (fieldMarker.minValue() != Long.MIN_VALUE) {
				minValue = fieldMarker.minValue();
			}
			
			Long maxValue = null;
			if (fieldMarker.maxValue() != Long.MAX_VALUE) {
				maxValue = fieldMarker.maxValue();
			}
			
			field = new LongField(fieldMarker.required(), fieldMarker.initialValue(), minValue, maxValue);
		} else if (reflectField.isAnnotationPresent(DecimalFieldMarker.class)) {
			DecimalFieldMarker fieldMarker = reflectField.getAnnotation(DecimalFieldMarker.class);
			String minValue = null;
			if (!fieldMarker.minValue().equals("")) {
				minValue = fieldMarker.minValue();
			}
			
			String maxValue = null;
			if (!fieldMarker.maxValue().equals("")) {
				maxValue = fieldMarker.maxValue();
			}
			
			// The four-argument constructor is used, so annotated decimal fields keep precision 0
			// (unlimited) and scale 10.
			field = new DecimalField(fieldMarker.required(), fieldMarker.initialValue(), minValue, maxValue);
			
			
		}
		
		return field;
	}
}
