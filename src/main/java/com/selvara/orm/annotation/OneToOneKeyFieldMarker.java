/*
 * Runtime-retained field annotation for a one-to-one relation column. It mirrors the foreign-key
 * marker, including the required relation and entity names, except that unique defaults to true.
 */
package com.selvara.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})

public @interface OneToOneKeyFieldMarker {
    boolean nullable() default false;
    boolean blank() default false;
    boolean primaryKey() default false;
    boolean unique() default  true;
    String inverseRelationName() default "";

    Class<?>  receiverClass() default Long.class;

    String relationName();
    String relatedEntityName();

}
