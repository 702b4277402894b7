/*
 * A foreign key field that always passes unique as true. The second constructor also fixes the
 * receiver class to Long, so the key is read as a long.
 */
package com.selvara.orm.fields;

public class OneToOneKeyField extends ForeignKeyField {

    public OneToOneKeyField(Class<? extends Object> receiverClass, boolean primaryKey, boolean nullable, boolean blank,
                            String relationName, String relatedEntityName, String inverseRelationshipName)
    {
        super(receiverClass, primaryKey, nullable, blank, relationName, relatedEntityName, inverseRelationshipName, true);
    }

    public OneToOneKeyField(boolean primaryKey, boolean nullable, boolean blank,
                            String relationName, String relatedEntityName, String inverseRelationshipName)
    {
        super(Long.class, primaryKey, nullable, blank, relationName, relatedEntityName, inverseRelationshipName, true);
    }
}
