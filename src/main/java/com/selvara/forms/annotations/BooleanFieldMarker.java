/*
 * Runtime-retained field annotation whose two attributes, required and initialValue, default to
 * false and an empty string.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BooleanFieldMarker {
	boolean required() default false;
    String initialValue() default "";
}
