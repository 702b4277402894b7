/*
 * Base for model objects that each mirror one database row, identified by a numeric id and reached
 * through a weakly held context. Field values are read and written by name through public
 * getX/setX methods found by reflection and cached per class across all instances. This lets
 * getValues turn the whole object into ContentValues for the entity's fields. Persistence and
 * relationship lookups are delegated to the context, its data model, QuerySet and RelatedManager.
 * Most methods go through the context, so the object must stay attached and its context must still
 * be alive while they are used.
 */
package com.selvara.orm.models;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Pair;

import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.QuerySet;
import com.selvara.orm.RelatedManager;
import com.selvara.orm.annotation.LongIntegerFieldMarker;
import com.selvara.orm.fields.Field;
import com.selvara.orm.fields.Relationship;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
*  @class ManagedObject
*  @brief         Generic representation of an object managed by a database.
*/
public abstract class ManagedObject
{
    //
	// Private internals
	//
    
	/**
     *  @var        getterCache, setterCache
	 *  @brief      Caches used to store resolution of getter/setter methods.
     *              This will fasten up the getValue and setValue methods.
	 */
    
    private static final Map<Pair<Class<?>, String>, Method>  getterCache                 = new HashMap<Pair<Class<?>, String>, Method>();
    /**
     * Both caches are static, so they are shared by every instance and thread; the synchronized
     * blocks in getGetter and getSetter guard them.
     */
    private static final Map<String, Method>                            setterCache                 = new HashMap<String, Method>();
    
    /**
     *  @property   managedObjectContext
     */
    private WeakReference<ManagedObjectContext> managedObjectContextRef     = null;
    
    /**
     *  @property   id
     *  @brief      Unique identifier of the object.
     */
    @LongIntegerFieldMarker(primaryKey=true)
    private Long                                id                          = null;

    /**
     *  @property   uriCache
     */
    private Uri                                 uriCache                    = null;
    
    /**
     *  @property   entityCache
     *  @brief      Entity associated with the object.
     */
    private Entity                              entityCache                 = null;
    
    //
	// Constructors & Destructor
	//
	/**
	 *	@method		public ManagedObject(ManagedObjectContext managedObjectContext, Uri uri)
	 *	@brief		Create a new managed object wrapping a row stored in a database.
	 */
	public ManagedObject(ManagedObjectContext managedObjectContext, Uri uri)
	{
		super();
        
        // Held weakly, so this object does not keep its context alive.
        managedObjectContextRef     = new WeakReference<ManagedObjectContext>(managedObjectContext);
		uriCache                    = uri;
        // Example: a URI whose last segment is 42 gives id 42; a last segment that is not a number
        // makes Long.parseLong throw NumberFormatException.
        id                          = Long.parseLong(uri.getLastPathSegment());
	}
    
    //
	// Public interface
	//
	/**
     *  @method     public Uri getUri()
     *  @brief      Compute the URI for the object.
	 */
    public Uri getUri()
    {
        // Built only when no URI is cached; objects made through the constructor already hold
        // theirs. Otherwise the data model derives it from the entity name and the id.
        if(uriCache == null) {
            Entity              entity          = getEntity();
            uriCache                            = managedObjectContextRef.get().getDataModel().getUri(entity.getName(), getId().longValue());
        }
        
        return uriCache;
    }
    
    /**
	 *	@method		public Entity getEntity()
	 *	@brief		Get the entity associated with the managed object
	 */
	public Entity getEntity()
	{
        if(entityCache == null) {
            // Looked up by the runtime class, so each subclass gets its own entity; the result is
            // kept for the life of the object.
            entityCache = managedObjectContextRef.get().getDataModel().getEntity(getClass());
        }
		
		return entityCache;
	}
    
    /**
	 *	@method		public final Long getId()
	 *	@brief		Get the id of the managedObject.
	 */
	public final Long getId()
	{
		return id;
	}
    
    /**
     *  @method     public final void save()
     *  @brief      Save the object.
     */
    public final void save()
    {
        // Only writes through the context; this object's fields are not reloaded afterwards.
        managedObjectContextRef.get().updateObject(this);
    }
    
    /**
     *  @method     public final void delete()
     *  @brief      Delete the object
     */
    public final void delete()
    {
        managedObjectContextRef.get().deleteObject(this);
    }
    
    /**
     *  @method     public void detach()
     *  @brief      Detach the object from the context it is associated with.
     */
    public void detach()
    {
        // After this, getUri and getEntity work only when their values are already cached, while
        // save, delete and the relationship methods need a context.
        managedObjectContextRef     = null;
    }
    
    /**
     *  @method     public void awakeFromFetch()
     *  @brief      To override
     */
    public void awakeFromFetch()
    {
        
    }
    
	/**
	 *	@method		public ContentValues getValues()
	 *	@brief		Get the values of the fields of the managed object.
	 */
	public ContentValues getValues()
	{
        Entity                  entity          = getEntity();
		ContentValues           values          = new ContentValues();
        // For each field of the entity, the value is read through its getter, and the entity
        // decides how to write it into values under the field name.
        Map<String, Field>   fields          = entity.getFields();
		
        for (Map.Entry<String, Field> entry : fields.entrySet() ) {
            final String        fieldName           = entry.getKey();
            final Field         field               = entry.getValue();
            final Object        value               = getValue(fieldName);
            
            entity.updateContentValues(values, value, fieldName, field);
        }
		
		return values;
	}
    
    /**
     *  @method     public Object getValue(String key)
     *  @brief      Get the value associated with the specified key
     *  @return     the value associated with the specified key
     */
    public Object getValue(String key)
    {
        try
        {
            // Any failure, from a missing getter to an exception thrown inside it, is rethrown as
            // a RuntimeException naming the key and the class.
            Method      getter  = getGetter(key);
            return getter.invoke(this);
        }
        catch(Exception exception)
        {
            throw new RuntimeException("Unable to get value for key " + key + " on class " + getClass().getSimpleName(), exception);
        }
    }
    
    /**
     *  @method     public void setValue(String key, Object value)
     *  @brief      Set the specified value for a key
     */
    public void setValue(String colName, Object value)
    {
        Entity                  entity      = getEntity();
        // The field's receiver class picks the setter's parameter type, so the value must match
        // it. An unknown column gives a null field, and the failure that follows is wrapped like
        // any other.
        Field                   f           = entity.getFields().get(colName);
    
        try
        {
            Method          setter      = getSetter(colName, f.getReceiverClass());
            setter.invoke(this, value);
        }
        catch(Exception exception)
        {
            throw new RuntimeException("Unable to set value for key " + colName + " on class " + getClass().getSimpleName(), exception);
        }
    }

    private Method getGetter(String key) throws SecurityException, NoSuchMethodException
    {
        synchronized(getterCache) {
            Pair<Class<?>, String>  getter       = new Pair<Class<?>, String>(getClass(), key);
            Method                  method       = getterCache.get(getter);
            
            if(method == null) {
            	// Example: key "title" resolves to the public method getTitle(); getMethod also
            	// finds public methods inherited from superclasses. An empty key makes substring
            	// throw.
            	String firstLetter  = key.substring(0, 1).toUpperCase(Locale.ENGLISH);  
            	String restOfKey    = key.substring(1, key.length());     
                method              = getClass().getMethod("get" + firstLetter + restOfKey);
                getterCache.put(getter                                  , method);
            }
            
            return method;
        }
    }
    
    private Method getSetter(String key, Class<?> receiverClass) throws SecurityException, NoSuchMethodException
    {
         // The cache key joins the class name, the key and the parameter class name, because the
         // setter found depends on all three.
         StringBuilder           setterName  = new StringBuilder(getClass().getName());
         setterName.append(key);
         setterName.append(receiverClass.getName());
         
         synchronized(setterCache) {
             Method                  method      = setterCache.get(setterName.toString());
            
             if(method == null) {
                 String firstLetter  = key.substring(0, 1).toUpperCase(Locale.ENGLISH);  
                 String restOfKey    = key.substring(1, key.length());     
                 // Example: key "title" with receiver class String resolves to public
                 // setTitle(String); a setter declared with another parameter type is not found.
                 method              = getClass().getMethod("set" + firstLetter + restOfKey, receiverClass);
                 setterCache.put(setterName.toString()                   , method);
             }
             
             return method;
         }
    }
    
    /**
     *  @method     public void setRelatedObject(String relation, ManagedObject value)
     *  @brief      Set the related object for the named relation
     */
    public void setRelatedObject(String relation, ManagedObject value)
    {
        // Only to-one relations are accepted; an unknown name or a to-many relation throws before
        // anything changes.
        Relationship                    rel     = getEntity().getRelationships().get(relation);
        String                          refFieldName;
        
        if(rel == null) {
            throw new RuntimeException("Relation " + relation + " doesn't exist for entity " + getEntity().getName());
        }
        
        if(rel.isToManyRelationship() == true) {
            throw new RuntimeException("Relation " + relation + " in entity " + getEntity().getName() + " is not a to one relation");
        }
        
        refFieldName            = rel.getReferenceFieldName();
        
        // Only sets the reference field in memory; the caller still has to call save() on this
        // object to store it.
        if(value != null) {            
            // If the inverse relation is also a to one relation then we must clear
            // all other references to the related object.
            Relationship        inverseRel  = value.getEntity().getRelationships().get(rel.getInverseRelationshipName());
            
            // For a one-to-one pair, every other object of this entity that points at value has
            // its reference cleared and is saved at once. Example: if A1 refers to B7 and A2 is
            // linked to B7, A1's reference becomes null and A1 is saved, then A2 gets 7.
            if((inverseRel != null) && (inverseRel.isToManyRelationship() == false)) {
                QuerySet            qs      = getManagedObjectContext().getObjects(getEntity()).filter(rel.getReferenceFieldName(), value.getId());
                
                for(ManagedObject object:qs.result()) {
                    // This object is skipped so it is not saved here; its own reference is set
                    // just below.
                    if(object.getId().equals(getId()) == false) {
                        object.setValue(rel.getReferenceFieldName(), null);
                        object.save();
                    }
                }
            }
            
            // The id comes from value's URI, which getUri may compute through value's own context.
            long relatedId   = ContentUris.parseId(value.getUri());
            setValue(refFieldName, relatedId);
            
        }
        else {
            // Null clears the link; no other object is touched.
            setValue(refFieldName, null);
        }
    }
    
    /**
     *  @method     public ManagedObject getRelatedObject(String relation)
     *  @brief      Get the object related to the current object for the specified relation.
     *              This only works for to one relation types
     */
    public ManagedObject getRelatedObject(String relation)
    {
        Relationship                    rel     = getEntity().getRelationships().get(relation);
            
        if(rel == null) {
            throw new RuntimeException("Relation " + relation + " doesn't exist for entity " + getEntity().getName());
        }
        
        if(rel.isToManyRelationship() == true) {
            throw new RuntimeException("Relation " + relation + " in entity " + getEntity().getName() + " is not a to one relation");
        }
        
        // A to-one relation keeps its reference either on this side, as a field holding the
        // related id, or on the other side, in which case refFieldName is null.
        String refFieldName  = rel.getReferenceFieldName();
        
        if(refFieldName != null) {
            // A null id means nothing is linked, and the method falls through to return null.
            Long relatedObjectId = (Long)getValue(refFieldName);
            if(relatedObjectId != null) {
                // Fetches the related row by id through a QuerySet on the related entity.
                QuerySet        qs  = new QuerySet(managedObjectContextRef.get(), managedObjectContextRef.get().getDataModel().getEntity(rel.getRelatedEntityName()));
                return qs.get(relatedObjectId.longValue());
            }
        } else {
            // The reference lives on the other side, so the first object RelatedManager returns is
            // used, or null when it finds none.
            RelatedManager relatedManager = new RelatedManager(this, rel);
            if(relatedManager.all().count() > 0){
            	return relatedManager.all().result().get(0);
            }
        }
        
        return null;
    }
    
    /**
     *  @method     public RelatedManager getRelatedObjects(String relation)
     *  @brief      Get the objects related to the current object for the specified relation.
     *              This only works for to many relation types
     */
    public RelatedManager getRelatedObjects(String relation)
    {
        // Counterpart of getRelatedObject: accepts only to-many relations and returns a manager
        // instead of loading the objects.
        Relationship                    rel     = getEntity().getRelationships().get(relation);
            
        if(rel == null) {
            throw new RuntimeException("Relation " + relation + " doesn't exist for entity " + getEntity().getName());
        }
        
        if(rel.isToManyRelationship() == false) {
            throw new RuntimeException("Relation " + relation + " in entity " + getEntity().getName() + " is not a too many relation");
        }
        
        return new RelatedManager(this, rel);
    }
    
    /**
     *  @method     toString
     *  @brief      Return a string representation of the object.
     */
    @Override
    public String toString()
    {
        // Calls getUri, so it may compute and cache the URI, and then it needs the context.
        return "ManagedObject " + getClass().getSimpleName() + ": "+ getUri();
    }
	
	/**
	 *	@method		@Override public boolean equals(Object o)
	 *	@brief		Check that o is equal to the current object
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o == null) {
			return false;
		}
		
		// The exact runtime classes must match, so a subclass instance never equals a parent-class
		// instance with the same id.
		if(o.getClass().equals(getClass()) == false) {
			return false;
		}
		
		return getId().equals(((ManagedObject)o).getId());
	}

	/**
	 * Follows equals: two instances of one row give the same hash.
	 */
	@Override
	public int hashCode()
	{
		return getId() == null ? 0 : getId().hashCode();
	}
    
    //
	// Public interface
	//
    public ManagedObjectContext getManagedObjectContext() {
        // May return null once the context has been garbage-collected, since only a weak reference
        // is kept.
        return managedObjectContextRef.get();
    }
}
