/*
 * Builds form fields from an ORM entity's field declarations. populateFields takes attribute names
 * from the include list, or from every entity field when that list is null, and then removes the
 * exclusion list. It skips "id", names the entity does not declare, and relation fields. Each
 * remaining entity field is mapped to a form field by its class, and for numbers by its receiver
 * class, and is marked required when the entity field is not nullable. Fields with no mapping are
 * logged and not registered.
 */
package com.selvara.rest.forms;

import android.util.Log;

import com.selvara.forms.fields.DoubleField;
import com.selvara.forms.fields.LongField;
import com.selvara.forms.fields.ShortField;
import com.selvara.forms.forms.Form;
import com.selvara.orm.Entity;
import com.selvara.orm.fields.BooleanField;
import com.selvara.orm.fields.CharField;
import com.selvara.orm.fields.DateField;
import com.selvara.orm.fields.DateTimeField;
import com.selvara.orm.fields.DecimalField;
import com.selvara.orm.fields.Field;
import com.selvara.orm.fields.IntegerField;
import com.selvara.orm.fields.RealField;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModelForm extends Form {
	private Entity entity = null;
	/**
	 * Null means all entity fields; a name listed here that the entity lacks only produces a
	 * warning.
	 */
	private String[] attributesToInclude = null;
	private String[] attributesToExclude = null;
	
	public ModelForm(final Map<String, Object> formData, final Entity entity, final String[] attributesToInclude, final String[] attributesToExclude) {		
		super(formData);
		this.entity = entity;
		this.attributesToInclude = attributesToInclude;
		this.attributesToExclude = attributesToExclude;
	}
	
	public ModelForm(final Map<String, Object> formData, final Entity entity) {
		this(formData, entity, null, null);
	}

	@Override
	protected void populateFields() {
		Set<String> attributeKeys = new HashSet<String>();
		
		if(this.attributesToInclude != null) {
			attributeKeys.addAll(Arrays.asList(this.attributesToInclude));
		} else {
			attributeKeys.addAll(this.entity.getFields().keySet());
		}
		
		if(this.attributesToExclude != null) {
			// Exclusion runs after inclusion, so a name that appears in both lists is left out.
			attributeKeys.removeAll(Arrays.asList(this.attributesToExclude));
		}
		
		// Names come from a HashSet, so fields are registered in no fixed order.
		for(String fieldName : attributeKeys) {			
			// if it's the ID then skip.
			if(fieldName.equals("id")) {
				continue;			
			}

			// get the entity field
			final Field entityField = this.entity.getFields().get(fieldName);
			
			// An attribute that the entity does not declare is warned of and skipped.
			if(entityField == null) {
				Log.w(this.getClass().getName(), "The attribute \"" + fieldName + "\" is not declared by the entity.");
				continue;
			}
			
			// if the field is a relationship then skip.
			if(this.isRelationship(entityField)) {
				continue;
			}
			
			// Required follows nullability only; canBeBlank affects just the CharField minimum
			// length.
			final boolean entityFieldRequired = !entityField.nullable();			
			final Object entityInitialValue = entityField.getInitialValue();
			com.selvara.forms.fields.Field mappedFormField = null;
			final Class<?> receiverClass = entityField.getReceiverClass();			
			
			if(entityField instanceof CharField) {
				final CharField charField = (CharField)entityField;
				// If the field can be blank or is nullable, we can't set a minLength
				final Integer minLength = ((entityField.canBeBlank() || entityField.nullable()) ? null : 1);
				
				// Example: a non-null, non-blank entity field with max length 50 gets
				// required=true, minLength 1 and maxLength 50.
				mappedFormField = new com.selvara.forms.fields.CharField(entityFieldRequired, entityInitialValue, minLength, charField.getMaxLength());
			} 
			else if(entityField instanceof DateField) {
				mappedFormField = new com.selvara.forms.fields.DateField(entityFieldRequired, entityInitialValue);
			}
			else if(entityField instanceof DateTimeField) {
				mappedFormField = new com.selvara.forms.fields.DateTimeField(entityFieldRequired, entityInitialValue);
			}
			else if(entityField instanceof IntegerField) {
				// Only Integer, Long and Short receivers map here; any other receiver class leaves
				// mappedFormField null and ends in the warning below.
				if(receiverClass == Integer.class) {
					mappedFormField = new com.selvara.forms.fields.IntegerField(entityFieldRequired, entityInitialValue);
				}
				else if(receiverClass == Long.class) {
					mappedFormField = new LongField(entityFieldRequired, entityInitialValue);
				}
				else if(receiverClass == Short.class) {
					mappedFormField = new ShortField(entityFieldRequired, entityInitialValue);
				}
			}
			else if(entityField instanceof DecimalField) {
				// Decimal fields get null for both extra constructor arguments.
				mappedFormField = new com.selvara.forms.fields.DecimalField(entityFieldRequired, entityInitialValue, null, null);
			}
			else if(entityField instanceof RealField) {
				// Only Double receivers map; a RealField with any other receiver class is warned
				// about and skipped.
				if(receiverClass == Double.class) {
					mappedFormField = new DoubleField(entityFieldRequired, entityInitialValue);
				}
			} 
			else if(entityField instanceof BooleanField) {
				mappedFormField = new com.selvara.forms.fields.BooleanField(entityFieldRequired, entityInitialValue);
			}
			
			if(mappedFormField == null) {
				Log.w(this.getClass().getName(), "The attribute \"" + fieldName + "\" cannot be mapped to an existing Field." + 
						"You may want to declare it in the exclusion list of your ModelForm.");
			} 
			else {
				this.registerField(fieldName, mappedFormField);
			}
		}
		
		
	}
	
	/**
	 * Final, so subclasses cannot change which fields populateFields treats as relations.
	 */
	public final boolean isRelationship(final Field field) {
		return field.isRelation();
	}
	
}
