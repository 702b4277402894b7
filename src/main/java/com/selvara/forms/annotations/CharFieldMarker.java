/*
 * Runtime field annotation holding required, initialValue and length bounds, whose defaults of 0
 * and Integer.MAX_VALUE admit strings of any length.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CharFieldMarker {
    boolean required() default false;
    String initialValue() default "";
    int minLength() default 0;
    int maxLength() default Integer.MAX_VALUE;
}
