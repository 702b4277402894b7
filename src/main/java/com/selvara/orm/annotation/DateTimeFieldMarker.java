/*
 * Runtime-retained field annotation for a date-time column. Its five flags all default to false,
 * and its receiver type defaults to the date4j DateTime class instead of a JDK type.
 */
package com.selvara.orm.annotation;

import hirondelle.date4j.DateTime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface DateTimeFieldMarker {

    boolean nullable() default false;
    boolean blank() default false;
    boolean primaryKey() default false;
    boolean unique() default  false;
    boolean dbIndex() default false;

    Class<?>  receiverClass() default DateTime.class;

}
