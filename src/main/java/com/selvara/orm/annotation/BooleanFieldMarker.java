/*
 * Runtime-retained field annotation describing a boolean column. Its nullable, blank, primary-key,
 * unique and index flags all default to false, and its receiver type defaults to Boolean.
 */
package com.selvara.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface BooleanFieldMarker {
    boolean nullable() default false;
    boolean blank() default false;
    boolean primaryKey() default false;
    boolean unique() default  false;
    boolean dbIndex() default false;

    Class<?>  receiverClass() default Boolean.class;
}
