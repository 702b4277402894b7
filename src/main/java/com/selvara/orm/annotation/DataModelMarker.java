/*
 * Runtime-retained annotation placed on a type rather than a field. It carries a required name
 * that has no default value.
 */
package com.selvara.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DataModelMarker {
	
	public String name();

}
