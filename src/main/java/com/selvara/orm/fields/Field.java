package com.selvara.orm.fields;

import android.database.Cursor;

/**
 * Base for column types: converts values between a Cursor and their stored form; all flags are
 * fixed at construction.
 */
public abstract class Field {

    private final Class<? extends Object> receiverClass;
    private final boolean isPrimaryKey;
    private final boolean nullable;
    private final boolean canBeBlank;
    private final boolean hasDBIndex;
    private final boolean isUnique;

    public Field(Class<? extends Object> receiverClass, boolean isPrimaryKey) {
        // Short form ties nullable and canBeBlank to isPrimaryKey: Field(cls, true) is nullable
        // and blank, never indexed or unique.
        this(receiverClass,isPrimaryKey,isPrimaryKey,isPrimaryKey,false,false);
    }

    public Field(Class<? extends Object> receiverClass, boolean isPrimaryKey, boolean nullable, boolean canBeBlank, boolean hasDBIndex, boolean isUnique) {
        this.receiverClass = receiverClass;
        this.isPrimaryKey = isPrimaryKey;
        this.nullable = nullable;
        this.canBeBlank = canBeBlank;
        this.hasDBIndex = hasDBIndex;
        this.isUnique = isUnique;
    }

    public Class<? extends Object> getReceiverClass() {
        return receiverClass;
    }

    public abstract String getType();

    public abstract Object toReceiver(Cursor c, int colIdx);

    /**
     * Serialize the field so that it can be stored into SQLite database
     * @param inValue the value of the field to be serialized
     * @return an object suitable to be stored into database
     */
    public Object toDatabase(Object inValue) {
        // Default passes the value through unchanged, null included.
        return inValue;
    }

    public abstract boolean isRelation();

    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    /**
     * @return a default field value to initialize entities
     */
    public Object getInitialValue() {
        return null;
    }

    /**
     * final, so subclasses cannot change the blank rule.
     */
    public final boolean canBeBlank() {
        return canBeBlank;
    }

    /**
     * Boxed, unlike the other flag getters, but never null since it wraps a primitive.
     */
    public Boolean hasDBIndex() {
        return hasDBIndex;
    }

    public boolean isUnique() {
        return isUnique;
    }

    public boolean nullable() {
       return nullable;
    }
}
