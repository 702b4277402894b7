/*
 * Runtime field annotation holding required, initialValue and short bounds whose defaults span the
 * whole short range, Short.MIN_VALUE to Short.MAX_VALUE.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ShortFieldMarker {
    boolean required() default false;
    String initialValue() default "";
    short minValue() default Short.MIN_VALUE;
    short maxValue() default Short.MAX_VALUE;
}
