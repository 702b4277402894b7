/*
 * Runtime field annotation holding required, initialValue and a date pattern; the empty default is
 * what DateField's string constructor treats as no pattern.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DateFieldMarker {
    boolean required() default false;
    String initialValue() default "";
    String format() default "";
}
