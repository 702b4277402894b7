/*
 * An integer column holds the key of a related entity, and the same object acts as a Relationship
 * so that the factory can register it both as a field and as a relation. The relation name and the
 * related entity name are fixed at construction. The reference field name is filled in afterwards
 * by the factory, and the inverse name can be replaced later through its setter.
 */
package com.selvara.orm.fields;

public class ForeignKeyField extends IntegerField implements Relationship {

    private String referenceFieldName;
    private final String relationName;
    private final String relatedEntityName;
    private String inverseRelationshipName;


    // Receiver class defaults to Long
    public ForeignKeyField(boolean primaryKey, boolean nullable, boolean blank,
                           String relationName, String relatedEntityName, String inverseRelationshipName)
    {
        // This form never sets a db index or uniqueness and reads the key as a Long.
        super(Long.class, primaryKey, nullable, blank, false);

        this.relationName = relationName;
        this.relatedEntityName = relatedEntityName;
        this.inverseRelationshipName = inverseRelationshipName;
    }

    public ForeignKeyField(Class<? extends Object> receiverClass, boolean primaryKey, boolean nullable, boolean blank,
                           String relationName, String relatedEntityName, String inverseRelationshipName, boolean unique)
    {
        // The db index is always false. Uniqueness comes from the caller, and OneToOneKeyField
        // sets it to true.
        super(receiverClass, primaryKey, nullable, blank, false, unique);

        this.relationName = relationName;
        this.relatedEntityName = relatedEntityName;
        this.inverseRelationshipName = inverseRelationshipName;
    }

    @Override
    public boolean isRelation() {
        return true;
    }

    @Override
    public String getRelationshipName() {
        return this.relationName;
    }

    /**
     * Always throws; only the inverse relation's name is stored, not an inverse Relationship
     * object.
     */
    public Relationship getInverseRelationship() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public boolean isToManyRelationship() {
        return false;
    }

    @Override
    public String getRelatedEntityName() {
        return this.relatedEntityName;
    }

    @Override
    public String getReferenceFieldName() {
        return this.referenceFieldName;
    }

    @Override
    public void setReferenceFieldName(String referenceFieldName) {
        this.referenceFieldName = referenceFieldName;
    }

    public String getInverseRelationshipName() {
        return this.inverseRelationshipName;
    }

    public void setInverseRelationshipName(String iName) {
        this.inverseRelationshipName = iName;
    }
}
