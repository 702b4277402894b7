/*
 * Runtime field annotation holding required, initialValue, and minimum and maximum bounds kept as
 * strings, each defaulting to empty.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DecimalFieldMarker {
    boolean required() default false;
    String initialValue() default "";
    String minValue() default "";
    String maxValue() default "";
}
