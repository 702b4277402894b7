/*
 * Runtime field annotation with required, initialValue, a pattern and a zone ID; the zone defaults
 * to "UTC", the same zone DateTimeField starts with.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DateTimeFieldMarker {
    boolean required() default false;
    String initialValue() default "";
    String format() default "";
    String timezone() default "UTC";
}
