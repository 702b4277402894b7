/*
 * Runtime-retained field annotation for a relation column. relationName and relatedEntityName must
 * be supplied, inverseRelationName is optional, there is no dbIndex flag, and the receiver type
 * defaults to Long.
 */
package com.selvara.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})

public @interface ForeignKeyFieldMarker {
    boolean nullable() default false;
    boolean blank() default false;
    boolean primaryKey() default false;
    boolean unique() default  false;
    String inverseRelationName() default "";

    Class<?>  receiverClass() default Long.class;

    String relationName();
    String relatedEntityName();

}
