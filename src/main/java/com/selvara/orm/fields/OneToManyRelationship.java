/*
 * A relation on the side that points at many related rows, holding only names: its own relation
 * name, the related entity's name, and an inverse name that can be replaced. The column operations
 * throw, because no single column value is tied to this object: these are the type, cursor reading
 * and the reference field name. OneToOneRelationship builds on this class and changes two of these
 * answers.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

public class OneToManyRelationship extends Field implements Relationship
{
    private final String relationName;
    private final String relatedEntityName;
    /**
     * Starts null, but the constructor always overwrites it, so it holds whatever the caller
     * passed, null included.
     */
    private String inverseRelationshipName = null;

    public OneToManyRelationship(String relationName, String relatedEntityName, String inverseRelationshipName)
    {
        super(null, false);
        this.relationName = relationName;
        this.relatedEntityName = relatedEntityName;
        this.inverseRelationshipName = inverseRelationshipName;
    }

    @Override
    public String getRelationshipName()
    {
        return this.relationName;
    }

    @Override
    public boolean isToManyRelationship()
    {
        return true;
    }

    @Override
    public String getRelatedEntityName()
    {
        return this.relatedEntityName;
    }

    @Override
    public String getReferenceFieldName()
    {
        throw new RuntimeException("Not suitable for *toMany relationships");
    }

    @Override
    public void setReferenceFieldName(String referenceFieldName)
    {
        throw new RuntimeException("Not suitable for *toMany relationships");
    }

    @Override
    public String getType()
    {
        throw new RuntimeException("Not suitable for *toMany relationships");
    }

    @Override
    public Object toReceiver(Cursor c, int idx)
    {
        throw new RuntimeException("Not suitable for *toMany relationships");
    }

    @Override
    public boolean isRelation()
    {
        // Still counts as a relation, so code that casts relation fields to Relationship works for
        // it.
        return true;
    }

    @Override
    public String getInverseRelationshipName()
    {
        return this.inverseRelationshipName;
    }

    @Override
    public void setInverseRelationshipName(String iName)
    {
        this.inverseRelationshipName = iName;
    }
}
