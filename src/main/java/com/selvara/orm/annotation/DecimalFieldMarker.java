/*
 * Runtime-retained field annotation for a decimal column. Its five flags all default to false, and
 * its receiver type defaults to BigDecimal, which keeps the values exact instead of using binary
 * floating point.
 */
package com.selvara.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.math.BigDecimal;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface DecimalFieldMarker {

    boolean nullable() default false;
    boolean blank() default false;
    boolean primaryKey() default false;
    boolean unique() default  false;
    boolean dbIndex() default false;

    Class<?>  receiverClass() default BigDecimal.class;

}
