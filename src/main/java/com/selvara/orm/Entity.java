package com.selvara.orm;

import android.content.ContentValues;
import android.net.Uri;

import com.selvara.orm.fields.Field;
import com.selvara.orm.fields.Relationship;
import com.selvara.orm.models.ManagedObject;

import java.util.Map;

/**
 * Items of a data model, contains a set of fields and relationships
 * 
 */
public final class Entity
{
    /**
     * Entity name
     */
    private String name = null;

    /**
     * Entity fields
     */
    private Map< String, Field > fields = null;

    /**
     * The same map instance that DataModel fills with generated inverse relations.
     */
    private Map< String, Relationship > relationships = null;

    /**
     * Current data model
     */
    private DataModel dataModel = null;

    /**
     * Implementation class if exists
     */
    private Class< ? extends ManagedObject > implementation = null;

    /**
     * Create an Entity
     * 
     * @param name
     *            Entity name
     * @param fields
     *            Entity fields
     * @param relations
     *            Entity relationships
     * @param implementation
     *            Implementation class
     */
    public Entity(final String name, final Map< String, Field > fields, final Map< String, Relationship > relations, final Class< ? extends ManagedObject > implementation)
    {
        // Maps are kept as given, not copied. Later changes by the caller or the data model show
        // through here.
        this.name = name;
        this.fields = fields;
        this.implementation = implementation;
        this.relationships = relations;
    }

    /**
     * Get the entity name
     * 
     * @return Entity name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the list of fields for this Entity
     * 
     * @return the fields
     */
    public Map< String, Field > getFields()
    {
        return fields;
    }

    /** {@link #implementation} */
    public Class< ? extends ManagedObject > getImplementation()
    {
        return implementation;
    }

    /**
     * Return the associated data model registered field
     * 
     * @return the dataModel
     */
    public DataModel getDataModel()
    {
        return dataModel;
    }

    /**
     * Set the parent data model field
     * 
     * @param dataModel
     *            The parent data model
     */
    public void setDataModel(final DataModel dataModel)
    {
        this.dataModel = dataModel;
    }

    /**
     * Get the main entity Uri
     * @return URI
     */
    public Uri getUri()
    {
        // Valid only after registration in a DataModel, which sets dataModel.
        return dataModel.getUri(name);
    }

    public Map< String, Relationship > getRelationships()
    {
        return relationships;
    }

    /**
     * Each relationship must name an entity present in the data model, and that entity's
     * relationships must include the named inverse. Stops at the first failure.
     */
    public void validate() throws EntityValidationException
    {
        for (final Map.Entry< String, Relationship > fk : relationships.entrySet()) {
            final String relName = fk.getKey();
            final Relationship r = fk.getValue();
            final String remoteEntityName = r.getRelatedEntityName();
            if (remoteEntityName == null) {
                throw new EntityValidationException(this, "relationship " + relName + " points to a null entity");
            }
            // The lookup lowercases the name, so its case does not matter.
            final Entity remote = getDataModel().getEntity(remoteEntityName);
            if (remote == null) {
                throw new EntityValidationException(this, "relationship " + relName + " points to a an entity " + remoteEntityName
																+ " that does not exist in the data model");
            }
            final String inverseRelationName = r.getInverseRelationshipName();
            if (inverseRelationName == null) {
                throw new EntityValidationException(this, "relationship " + relName + " does not define an inverse relation");
            }
            final Relationship inverse = remote.getRelationships().get(inverseRelationName);
            if (inverse == null) {
                throw new EntityValidationException(this, "relationship " + relName + " points to relation " + inverseRelationName
																+ " that does not exist in entity " + remoteEntityName);
            }
        }
    }

    @Override
    public String toString()
    {
        return "Entity named " + name;
    }

    /**
     * Update a ContentValues object from a Field
     *
     * @param contentValues The content values of the object we want to save or update
     * @param object The object which provide the field value
     * @param fieldKey The value key
     * @param field The Field
     */
    public void updateContentValues(final ContentValues contentValues, final Object object, final String fieldKey, final Field field) {
        // toDatabase is called even when object is null.
        final Object value = field.toDatabase(object);

        // A null object stores NULL whatever toDatabase returned.
        if (object == null) {
            contentValues.putNull(fieldKey);
        } else if (value instanceof String) {
            contentValues.put(fieldKey, (String) value);
        } else if (value instanceof Byte) {
            contentValues.put(fieldKey, (Byte) value);
        } else if (value instanceof Integer) {
            contentValues.put(fieldKey, (Integer) value);
        } else if (value instanceof Long) {
            contentValues.put(fieldKey, (Long) value);
        } else if (value instanceof Double) {
            contentValues.put(fieldKey, (Double) value);
        } else if (value instanceof Short) {
            contentValues.put(fieldKey, (Short) value);
        } else if (value instanceof Float) {
            contentValues.put(fieldKey, (Float) value);
        } else {
            throw new RuntimeException("Cant map object (" + fieldKey + "=" + value + " class=" + value.getClass().getSimpleName() + ") to a db type");
        }
    }
}
