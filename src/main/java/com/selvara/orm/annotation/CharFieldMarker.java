/*
 * Runtime-retained field annotation for a text column. maxLength has no default, so every use must
 * supply it; the other flags default to false and the receiver type defaults to String.
 */
package com.selvara.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD} )
public @interface CharFieldMarker {

    int maxLength();

    boolean nullable() default false;
    boolean blank() default false;
    boolean primaryKey() default false;
    boolean unique() default  false;
    boolean dbIndex() default false;

    Class<?>  receiverClass() default String.class;

}
