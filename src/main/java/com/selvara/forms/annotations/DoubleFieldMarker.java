/*
 * Runtime field annotation holding required, initialValue and double bounds whose defaults are
 * Double.MIN_VALUE and Double.MAX_VALUE respectively.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DoubleFieldMarker {
    boolean required() default false;
    String initialValue() default "";
    double minValue() default Double.MIN_VALUE;
    double maxValue() default Double.MAX_VALUE;
}
