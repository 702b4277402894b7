/*
 * Runtime field annotation holding required, initialValue and int bounds whose defaults span the
 * whole int range, Integer.MIN_VALUE to Integer.MAX_VALUE.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IntegerFieldMarker {
    boolean required() default false;
    String initialValue() default "";
    int minValue() default Integer.MIN_VALUE;
    int maxValue() default Integer.MAX_VALUE;
}
