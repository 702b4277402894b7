/*
 * A shared contract for key fields and relation objects: relation names, whether the relation is
 * to-many, and the Java field holding the key.
 */
package com.selvara.orm.fields;

public interface Relationship
{
    public String getRelationshipName();
    public boolean isToManyRelationship();
    public String getRelatedEntityName();

    public String getReferenceFieldName();
    public void setReferenceFieldName(String referenceFieldName);

    public String getInverseRelationshipName();
    public void setInverseRelationshipName(String iName);
}
