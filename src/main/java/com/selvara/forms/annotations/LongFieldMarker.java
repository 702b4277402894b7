/*
 * Runtime field annotation holding required, initialValue and long bounds whose defaults span the
 * whole long range, Long.MIN_VALUE to Long.MAX_VALUE.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LongFieldMarker {
    boolean required() default false;
    String initialValue() default "";
    long minValue() default Long.MIN_VALUE;
    long maxValue() default Long.MAX_VALUE;
}
