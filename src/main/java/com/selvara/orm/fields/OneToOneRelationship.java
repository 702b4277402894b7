/*
 * Single-object counterpart of OneToManyRelationship: it reports itself as not to-many and returns
 * null for the reference field name instead of throwing.
 */
package com.selvara.orm.fields;

public class OneToOneRelationship extends OneToManyRelationship
{
    public OneToOneRelationship(String relationName, String relatedEntityName, String inverseRelationshipName)
    {
        super(relationName, relatedEntityName, inverseRelationshipName);
    }

    @Override
    public boolean isToManyRelationship()
    {
        return false;
    }

    @Override
    public String getReferenceFieldName()
    {
        return null;
    }
}
