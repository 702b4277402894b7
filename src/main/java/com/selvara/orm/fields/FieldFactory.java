/*
 * Builds the column descriptors of an entity from a model class by reflection.
 * introspectModelClass walks the model class and each superclass up to and including
 * ManagedObject, gathers their declared Java fields, and hands each one to newFieldForAnnotation.
 * That method turns a recognised marker annotation into the matching Field subclass, or returns
 * null. Plain fields go into the entity's field table under their Java name. Relation fields also
 * go into its relationship table under their relation name, and they are told which Java field
 * holds their key. The entity given to the constructor is the shared target that every call writes
 * into.
 */
package com.selvara.orm.fields;

import com.selvara.orm.Entity;
import com.selvara.orm.annotation.BooleanFieldMarker;
import com.selvara.orm.annotation.CharFieldMarker;
import com.selvara.orm.annotation.DateFieldMarker;
import com.selvara.orm.annotation.DateTimeFieldMarker;
import com.selvara.orm.annotation.DecimalFieldMarker;
import com.selvara.orm.annotation.DoubleFieldMarker;
import com.selvara.orm.annotation.FloatFieldMarker;
import com.selvara.orm.annotation.ForeignKeyFieldMarker;
import com.selvara.orm.annotation.IntegerFieldMarker;
import com.selvara.orm.annotation.LongIntegerFieldMarker;
import com.selvara.orm.annotation.OneToOneKeyFieldMarker;
import com.selvara.orm.annotation.ShortFieldMarker;
import com.selvara.orm.models.ManagedObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FieldFactory
{
    /**
     * Entity that receives every field and relationship found; its name is also the source of
     * default inverse relation names.
     */
    private Entity entity = null;
    public FieldFactory(Entity entity)
    {
        this.entity = entity;
    }

    /**
     * Maps one reflected field to an ORM field by testing the marker annotations in a fixed order
     * and using the first one present, so a field carrying two markers gets only the earlier one.
     * It returns null when no marker is found, and the caller then skips the field.
     */
    private Field newFieldForAnnotation(java.lang.reflect.Field field)
    {
        Field ormField = null;
        if (field.isAnnotationPresent(CharFieldMarker.class))
        {
            CharFieldMarker charFieldAnnotation = field.getAnnotation(CharFieldMarker.class);
            // Only the char marker supplies a maximum length. The other branches pass the shared
            // settings: receiver class, primary key, nullable, blank, db index and unique.
            ormField = new CharField(charFieldAnnotation.maxLength(),
                    charFieldAnnotation.receiverClass(),
                    charFieldAnnotation.primaryKey(),
                    charFieldAnnotation.nullable(),
                    charFieldAnnotation.blank(),
                    charFieldAnnotation.dbIndex(),
                    charFieldAnnotation.unique());
        }
        else if (field.isAnnotationPresent(DateFieldMarker.class))
        {
            DateFieldMarker dateFieldAnnotation = field.getAnnotation(DateFieldMarker.class);
            ormField = new DateField(dateFieldAnnotation.receiverClass(),
                    dateFieldAnnotation.primaryKey(),
                    dateFieldAnnotation.nullable(),
                    dateFieldAnnotation.blank(),
                    dateFieldAnnotation.dbIndex(),
                    dateFieldAnnotation.unique());
        }
        else if (field.isAnnotationPresent(DateTimeFieldMarker.class))
        {
            DateTimeFieldMarker dateTimeFieldAnnotation = field.getAnnotation(DateTimeFieldMarker.class);
            ormField = new DateTimeField(dateTimeFieldAnnotation.receiverClass(),
                    dateTimeFieldAnnotation.primaryKey(),
                    dateTimeFieldAnnotation.nullable(),
                    dateTimeFieldAnnotation.blank(),
                    dateTimeFieldAnnotation.dbIndex(),
                    dateTimeFieldAnnotation.unique());
        }
        else if (field.isAnnotationPresent(ShortFieldMarker.class))
        {
            ShortFieldMarker shortFieldAnnotation = field.getAnnotation(ShortFieldMarker.class);
            // Short, long and plain integer markers all produce an IntegerField. The receiver
            // class taken from the annotation later decides whether the cursor value is read as a
            // short, a long or an int.
            ormField = new IntegerField(shortFieldAnnotation.receiverClass(),
                    shortFieldAnnotation.primaryKey(),
                    shortFieldAnnotation.nullable(),
                    shortFieldAnnotation.blank(),
                    shortFieldAnnotation.dbIndex(),
                    shortFieldAnnotation.unique());
        }
        else if (field.isAnnotationPresent(LongIntegerFieldMarker.class))
        {
            LongIntegerFieldMarker integerFieldAnnotation = field.getAnnotation(LongIntegerFieldMarker.class);
            ormField = new IntegerField(integerFieldAnnotation.receiverClass(),
                    integerFieldAnnotation.primaryKey(),
                    integerFieldAnnotation.nullable(),
                    integerFieldAnnotation.blank(),
                    integerFieldAnnotation.dbIndex(),
                    integerFieldAnnotation.unique());
        }
        else if (field.isAnnotationPresent(IntegerFieldMarker.class))
        {
            IntegerFieldMarker integerFieldAnnotation = field.getAnnotation(IntegerFieldMarker.class);
            ormField = new IntegerField(integerFieldAnnotation.receiverClass(),
                    integerFieldAnnotation.primaryKey(),
                    integerFieldAnnotation.nullable(),
                    integerFieldAnnotation.blank(),
                    integerFieldAnnotation.dbIndex(),
                    integerFieldAnnotation.unique());
        }
        else if (field.isAnnotationPresent(DoubleFieldMarker.class))
        {
            DoubleFieldMarker doubleFieldAnnotation = field.getAnnotation(DoubleFieldMarker.class);
            // Double and float markers both produce a RealField, and only their receiver class
            // tells them apart.
            ormField = new RealField(doubleFieldAnnotation.receiverClass(),
                    doubleFieldAnnotation.primaryKey(),
                    doubleFieldAnnotation.nullable(),
                    doubleFieldAnnotation.blank(),
                    doubleFieldAnnotation.dbIndex(),
                    doubleFieldAnnotation.unique());
        }
        else if (field.isAnnotationPresent(FloatFieldMarker.class))
        {
            FloatFieldMarker floatFieldAnnotation = field.getAnnotation(FloatFieldMarker.class);
            ormField = new RealField(floatFieldAnnotation.receiverClass(),
                    floatFieldAnnotation.primaryKey(),
                    floatFieldAnnotation.nullable(),
                    floatFieldAnnotation.blank(),
                    floatFieldAnnotation.dbIndex(),
                    floatFieldAnnotation.unique());
        }
        else if (field.isAnnotationPresent(DecimalFieldMarker.class))
        {
            DecimalFieldMarker decimalFieldAnnotation = field.getAnnotation(DecimalFieldMarker.class);
            ormField = new DecimalField(decimalFieldAnnotation.receiverClass(),
                    decimalFieldAnnotation.primaryKey(),
                    decimalFieldAnnotation.nullable(),
                    decimalFieldAnnotation.blank(),
                    decimalFieldAnnotation.dbIndex(),
                    decimalFieldAnnotation.unique());
        }
        else if (field.isAnnotationPresent(BooleanFieldMarker.class))
        {
            BooleanFieldMarker booleanFieldAnnotation = field.getAnnotation(BooleanFieldMarker.class);
            // The boolean marker has no unique setting, so the five-argument constructor is used.
            ormField = new BooleanField(booleanFieldAnnotation.receiverClass(),
                    booleanFieldAnnotation.primaryKey(),
                    booleanFieldAnnotation.nullable(),
                    booleanFieldAnnotation.blank(),
                    booleanFieldAnnotation.dbIndex());
        }
        else if (field.isAnnotationPresent(ForeignKeyFieldMarker.class))
        {
            ForeignKeyFieldMarker foreignKeyFieldAnnotation = field.getAnnotation(ForeignKeyFieldMarker.class);
            String inverseRelationshipName = foreignKeyFieldAnnotation.inverseRelationName();
            // An empty inverse name means none was given, so one is derived from the owning
            // entity's name: first letter lowercased, the rest kept, plus "Set". For an entity
            // named Book this yields bookSet. This needs a non-empty entity name, since
            // substring(0, 1) throws on an empty one.
            if (inverseRelationshipName.length() == 0)
            {
                inverseRelationshipName = String.format(Locale.ENGLISH,"%s%sSet",
                        this.entity.getName().substring(0, 1).toLowerCase(Locale.ENGLISH),
                        this.entity.getName().substring(1));
            }
            // No db index flag is read here; ForeignKeyField passes false for it itself.
            ormField = new ForeignKeyField(foreignKeyFieldAnnotation.receiverClass(),
                    foreignKeyFieldAnnotation.primaryKey(),
                    foreignKeyFieldAnnotation.nullable(),
                    foreignKeyFieldAnnotation.blank(),
                    foreignKeyFieldAnnotation.relationName(),
                    foreignKeyFieldAnnotation.relatedEntityName(),
                    inverseRelationshipName,
                    foreignKeyFieldAnnotation.unique()
            );
        }
        else if (field.isAnnotationPresent(OneToOneKeyFieldMarker.class))
        {
            OneToOneKeyFieldMarker oneToOneKeyFieldAnnotation = field.getAnnotation(OneToOneKeyFieldMarker.class);
            String inverseRelationshipName = oneToOneKeyFieldAnnotation.inverseRelationName();
            // Same default as the foreign key case but without the "Set" suffix, so an entity
            // named Book yields book, naming a single object rather than a set.
            if (inverseRelationshipName.length() == 0)
            {
                inverseRelationshipName = String.format(Locale.ENGLISH, "%s%s",
                        this.entity.getName().substring(0, 1).toLowerCase(Locale.ENGLISH),
                        this.entity.getName().substring(1));
            }
            // No unique flag is read here; OneToOneKeyField always passes true.
            ormField = new OneToOneKeyField(oneToOneKeyFieldAnnotation.receiverClass(),
                    oneToOneKeyFieldAnnotation.primaryKey(),
                    oneToOneKeyFieldAnnotation.nullable(),
                    oneToOneKeyFieldAnnotation.blank(),
                    oneToOneKeyFieldAnnotation.relationName(),
                    oneToOneKeyFieldAnnotation.relatedEntityName(),
                    inverseRelationshipName
            );
        }
        return ormField;
    }

    /**
     * Registers every annotated field of the model class hierarchy in the entity. It must run
     * before anything reads the entity's field or relationship tables. Calling it twice on the
     * same entity repeats every put.
     */
    public void introspectModelClass(Class<? extends ManagedObject> modelClass)
    {
        Class<?> currentClass = modelClass;
        Field ormField = null;
        // Sized for the model class's own fields only; the list grows as superclass fields are
        // appended.
        List<java.lang.reflect.Field> reflectFieldList = new ArrayList<java.lang.reflect.Field>(modelClass.getDeclaredFields().length);

        // Collect declared fields of the model class and all its superclasses up to ManagedObject
        reflectFieldList.addAll(Arrays.asList(modelClass.getDeclaredFields()));
        // Climbs one superclass at a time until ManagedObject has been reached, and adds
        // ManagedObject's own declared fields too. If the model class is ManagedObject itself, the
        // body never runs. Superclass fields come after subclass fields, so the loop below
        // registers them later.
        while (currentClass != ManagedObject.class)
        {
            currentClass = currentClass.getSuperclass();
            reflectFieldList.addAll(Arrays.asList(currentClass.getDeclaredFields()));
        }

        for (java.lang.reflect.Field field : reflectFieldList)
        {
            // Fields with no marker annotation come back null and are not registered.
            ormField = this.newFieldForAnnotation(field);
            if (ormField != null)
            {
                // The cast below relies on every field that reports isRelation true also
                // implementing Relationship.
                if (ormField.isRelation()) // Then it is a relationship field
                {
                    Relationship relationship = (Relationship)ormField;
                    if (relationship.isToManyRelationship())
                    {
                        // To-many relations cannot be declared on a model field. The foreign key
                        // and one-to-one key fields built above both report false here.
                        throw new RuntimeException("To many relations not handled for now");
                    }
                    else // This is a foreign key relation
                    {
                        String fieldName = field.getName();
                        // A key relationship is stored twice: in the relationship table under its
                        // relation name, and in the field table under the Java field name, because
                        // it is also a column.
                        this.entity.getRelationships().put(relationship.getRelationshipName(),
                                relationship);
                        this.entity.getFields().put(fieldName, ormField);
                        // Links the relationship back to the Java field that holds its key.
                        // ForeignKeyField returns this from getReferenceFieldName and holds null
                        // until this call.
                        relationship.setReferenceFieldName(fieldName);
                    }
                }
                else // This is a normal field
                {
                    this.entity.getFields().put(field.getName(), ormField);
                }
            }
        }
    }
}
