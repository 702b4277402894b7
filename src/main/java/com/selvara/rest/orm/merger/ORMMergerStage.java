/*
 * Merges mapped resources into an ORM store through one ORMMerger worker. process takes the object
 * context from extras and resets the cached state when that context differs from the last call. It
 * then gives the worker a ManagedObjectCache built by getCache, runs each non-null input through
 * the worker, and returns the list of results. getCache walks every resource and its relations to
 * gather, per entity name, the distinct values of each key, then fetches the matching stored
 * objects in one IN query per entity and caches them under single-key cache keys. Context and
 * cache stay in fields between calls, which is why the stage reports it cannot run concurrently.
 */
package com.selvara.rest.orm.merger;

import android.content.ContentValues;

import com.selvara.logutils.Log;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.Q;
import com.selvara.orm.fields.Field;
import com.selvara.orm.models.ManagedObject;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.merger.BasicMergerStage;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest.orm.merger.worker.ManagedObjectCache;
import com.selvara.rest.orm.merger.worker.ORMMerger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ORMMergerStage extends BasicMergerStage {
	/**
	 * Context from the last process call; a different context on the next call drops the cache and
	 * the flatten map.
	 */
	private ManagedObjectContext moc = null;
	/**
	 * Built once per context by getCache and then reused, so later calls with the same context
	 * pre-fetch no new objects.
	 */
	private ManagedObjectCache cache = null;
	/**
	 * Maps an entity name to the resources added by addToFlattenMapOfResource; getMappedResource
	 * reads it to find a resource by key value.
	 */
	private Map<String, Set<MappedResource>> flattenMapOfMappedResource = null;
	
	
	/**
	 * Fills resourceKeysByEntityName with entity name to key name to distinct key values,
	 * recursing into relations. Example: a post with key id=7 whose author relation holds a user
	 * with id=3 yields {post:{id:[7]}, user:{id:[3]}}; a second user with id=3 adds nothing.
	 */
	private void processMappedResource(MappedResource mappedResource, Map<String, Map<String, List<Object>>> resourceKeysByEntityName) {
		if(null != mappedResource) {
			Map<String, List<Object>> resourceKeys =  resourceKeysByEntityName.get(mappedResource.getName());
			
			if(resourceKeys == null) {
				resourceKeys = new HashMap<String, List<Object>>();
				resourceKeysByEntityName.put(mappedResource.getName(), resourceKeys);
			}
			
			for(String key: mappedResource.getKeys().keySet()) {
				List<Object> values = resourceKeys.get(key);
				
				if(values == null) {
					values = new ArrayList<Object>();
					resourceKeys.put(key, values);		
				}		
				
				//insert a new object if it doesn't already exist.
				Object value = mappedResource.getKeys().get(key);
				 // List.contains keeps each value once per key, at the cost of a linear scan per
				 // value.
				 if(!values.contains(value))
					 values.add(value);

			}
			
			if(mappedResource.getRelations() != null) {
				for(Map.Entry<String, Object> relationEntry: mappedResource.getRelations().entrySet()) {
                    Object value = relationEntry.getValue();
                    // Set relations are copied to a list so that one loop handles both collection
                    // kinds.
                    if(value instanceof Set) {
                        Set<MappedResource> setOfMappedResources = (Set) relationEntry.getValue();
                        value = new ArrayList<MappedResource>(setOfMappedResources);
                    }

                    if(value instanceof List) {
                        for(MappedResource relatedMappedResource: (List<MappedResource>)value) {
                            if(relatedMappedResource instanceof MappedResource) {
                                processMappedResource(relatedMappedResource, resourceKeysByEntityName);
                            } else {
                                Log.w(this.getClass().getName(), "Unsupported resource: " + relatedMappedResource);
                            }
                        }
                    } else {
					    // Any other relation value is treated as a single resource; a null value
					    // is logged by the recursive call.
					    processMappedResource((MappedResource)value, resourceKeysByEntityName);
                    }
				}
			}
		} else {
			Log.w(this.getClass().getName(), "Attempting to process a null MappedResource");
		}
	}
	
	private void addToFlattenMapOfResource(final MappedResource mappedResource) {
		if(this.flattenMapOfMappedResource  == null) {
			this.flattenMapOfMappedResource = new HashMap<String, Set<MappedResource>>();
		}
		
		// Resources are grouped under their name exactly as given; a resource equal to one already
		// in the set is not added again.
		Set<MappedResource> setOfMappedResources = this.flattenMapOfMappedResource.get(mappedResource.getName());
		if(setOfMappedResources == null) {
			setOfMappedResources = new HashSet<MappedResource>();
			this.flattenMapOfMappedResource.put(mappedResource.getName(), setOfMappedResources);			
		}
		
		setOfMappedResources.add(mappedResource);
	}

	
    /**
     * Returns the existing cache untouched when one is set; inputCollection is only read when the
     * cache is being built.
     */
    public final ManagedObjectCache getCache(Collection<MappedResource> inputCollection) {
    	if(this.cache == null) {
    		this.cache = new ManagedObjectCache();
            // Step 0. Take Stock
            Map<String, Map<String, List<Object>> > resourceKeysByEntityName = new HashMap<String, Map<String,List<Object>>>(inputCollection.size());
            
            for(MappedResource mappedResource : inputCollection) {
                if(null != mappedResource) {
                    this.processMappedResource(mappedResource, resourceKeysByEntityName);                   
                    
                }
            }
            
            for(Map.Entry<String, Map<String, List<Object>>> entry: resourceKeysByEntityName.entrySet()) {
            	final String entityName = entry.getKey();
            	final Map<String, List<Object>> resourceKeysToInsert = new HashMap<String, List<Object>>(entry.getValue());
            	final Map<String, List<Object>> resourceKeys = entry.getValue();
            	
            	// Only the first key of each entity is looked up
            	for(final String key: resourceKeys.keySet()) {
            		// Key names come from a HashMap, so for an entity with several key names,
            		// which one gets queried is not fixed.
            		final List<Object> values = resourceKeys.get(key);
            		               		            		
            		// One IN query per entity fetches all collected values for that key at once;
            		// for example, ids [3,5] returns the stored users with id 3 or 5.
            		final List<? extends ManagedObject> managedObjects = this.moc
            		.getObjects(entityName)
            		.filter(new Q(key, "IN", values))
            		.result();
            		           		
            		for(ManagedObject mo : managedObjects) {
						// A MappedResource holding only the entity name and this key yields the
						// cache key, which is the same single-key form that expectedInCache
						// accepts.
						MappedResource fakeMappedObject = new MappedResource();
						fakeMappedObject.setName(entityName);
						fakeMappedObject.setKey(key, mo.getValue(key));	
						
						this.cache.setManagedObject(mo, this.cache.getCacheKeyForMappedResource(fakeMappedObject)); 
            		    resourceKeysToInsert.remove(key);
            		}
            		
            		break;
            	}            	
            }
    	}

        return this.cache;
    }
	
	/**
	 * Inserts rows for the identifiers under key, taking each row's data from the matching
	 * resource in the flatten map. It then reads the new rows back with an IN query and caches
	 * them under single-key cache keys, as getCache does. Identifiers with no matching resource
	 * are logged and get no row.
	 */
	private void bulkInsertItems(Collection<MappedResource> inputCollection, String entityName,
                                 Map<String, List<Object>> resourceKeysToInsert, String key) {
    	if(resourceKeysToInsert.size() > 0) {
			final Entity entity = this.moc.getDataModel().getEntity(entityName);	    		
			List<ContentValues> listOfcontentValues = new ArrayList<ContentValues>(resourceKeysToInsert.size());
			
			final List<Object> identifierValues = resourceKeysToInsert.get(key);
			
			for (Object identifier: identifierValues) {
				MappedResource mappedResource = getMappedResource(inputCollection, entity.getName(), key, identifier);
				
				if(mappedResource != null) {
	                ContentValues contentValues = this.convertFieldsToContentValue(entity, mappedResource);
	                listOfcontentValues.add(contentValues);
				} else {
					Log.w(this.getClass().getName(), "Unsupported resource: " + entity.getName() + " identifier=" + identifier);	
				}	                	
			}
			
			// All rows go in one insertObjects call; its result is not read, and the objects are
			// fetched again so they can be cached.
			this.moc.insertObjects(entity, listOfcontentValues.toArray(new ContentValues[0]));
			
			final List<? extends ManagedObject> newManagedObjects = this.moc
					.getObjects(entity)
					.filter(new Q(key, "IN", identifierValues))
					.result();				
			
			for(ManagedObject mo : newManagedObjects) {
				final MappedResource fakeMappedObject = new MappedResource();
				fakeMappedObject.setName(entity.getName());
				fakeMappedObject.setKey(key, mo.getValue(key));
				this.cache.setManagedObject(mo, this.cache.getCacheKeyForMappedResource(fakeMappedObject));
			}
				
		}
    }
    
    /**
     * Returns the first resource in the named set whose value for keyName equals keyValue, or null
     * if none matches; set order decides among several matches.
     */
    private final MappedResource getMappedResource(Collection<MappedResource> inputCollection, String name, String keyName, Object keyValue) {
		MappedResource mappedResource = null;
    	
		Set<MappedResource> setOfMappedResources = this.flattenMapOfMappedResource.get(name);
		if(null != setOfMappedResources) {
			for(MappedResource tmpMappedResource: setOfMappedResources) {				
				if(this.isEqualMappedResources(tmpMappedResource, name, keyName, keyValue)) {
					mappedResource = tmpMappedResource;
					break;
				}
			}
		}
		
		return mappedResource;
	}
    
    /**
     * Returns false for a null resource, null keys or a missing key value; names are compared
     * ignoring case.
     */
    private boolean isEqualMappedResources(MappedResource mappedResource, String name, String keyName, Object keyValue) {
		boolean equal = false;
		if(mappedResource != null) {
			if(mappedResource.getName().equalsIgnoreCase(name)) {
				if(mappedResource.getKeys() != null) {
					final Object value = mappedResource.getKeys().get(keyName);
					if(value != null) {
						equal = (value.equals(keyValue));
					}					
				}
			}
		}
		
		return equal;
	}

	@Override
	public Object process(Object input, Map<String, Object> extras)	throws PipelineException {
		final ManagedObjectContext managedObjectContext = (ManagedObjectContext)extras.get(ORMMerger.EXTRAS_MERGER_MOC);
		
		if(this.moc != managedObjectContext) {
			// If moc has changed, then clean out the cache and set
			this.cache = null;
			this.flattenMapOfMappedResource = null;
			this.moc = managedObjectContext;
		}
		
		Collection<MappedResource> inputCollection;
		// A single resource is wrapped in a list so that both input shapes go through the same
		// loop.
		if(input instanceof Collection) {
	    	inputCollection = (Collection<MappedResource>)input;
	    }
	    else {
	    	inputCollection = new ArrayList<MappedResource>();
	    	inputCollection.add((MappedResource)input);
	    }
	    
	    // mergerWorker must be an ORMMerger; it receives the cache before any item is processed.
	    ORMMerger ormMergerWorker = (ORMMerger)this.mergerWorker;
        ormMergerWorker.setCache(this.getCache(inputCollection));

		final List<Object> outputCollection = new ArrayList<Object>();
	    
	    for(Object item : inputCollection) {
	        // Null items are skipped and produce no output entry, so the result can be shorter
	        // than the input.
	        if(null != item) {
                outputCollection.add(ormMergerWorker.process(item, extras));	        		        	
	        }
	    }

        Log.i(getClass().getName(), "[STATS] " + DataModelManager.getInstance().stats());
	    return outputCollection;
	}
	
	@Override
	public boolean expectedInCache(final MappedResource resource) {
		// Only resources with exactly one key are looked up, matching the single-key cache keys
		// built in getCache and bulkInsertItems.
		return ((resource.getKeys() != null) && (resource.getKeys().size() == 1));
	}
	
	@Override
	public boolean canPerformConcurrently() {
		// Context, cache and flatten map live in fields shared across calls.
		return false;
	}
	
	/**
	 * Writes fields first and keys second into one ContentValues; a name the entity does not
	 * declare passes a null Field to updateContentValues.
	 */
	private ContentValues convertFieldsToContentValue(final Entity entity, final MappedResource mappedResource) {
		final ContentValues contentValues = new ContentValues();
		
		if(mappedResource.getFields() != null) {
			for(Map.Entry<String, Object> fieldEntry: mappedResource.getFields().entrySet()) {
                Object value = fieldEntry.getValue();
				final String fieldName = fieldEntry.getKey();
                final Field field = entity.getFields().get(fieldName);

                entity.updateContentValues(contentValues, value, fieldName, field);
			}
		}
		
		if(mappedResource.getKeys() != null) {
			for(Map.Entry<String, Object> fieldEntry: mappedResource.getKeys().entrySet()) {
                Object value = fieldEntry.getValue();
				final String fieldName = fieldEntry.getKey();
                final Field field = entity.getFields().get(fieldName);

                entity.updateContentValues(contentValues, value, fieldName, field);
			}
		}
		
		return contentValues;
	}
}
