/*
 * Merges one mapped resource into a managed object in the context passed in the extras: it finds
 * the object in the cache or the store, inserts it if absent, or else overwrites its fields and
 * saves it. Relations are merged by calling process recursively on each related resource and
 * linking the results, so nested resources share one cache and one context. setCache must be
 * called before process, which uses the cache directly.
 */
package com.selvara.rest.orm.merger.worker;

import android.content.ContentValues;

import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.RelatedManager;
import com.selvara.orm.fields.Field;
import com.selvara.orm.fields.Relationship;
import com.selvara.orm.models.ManagedObject;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.merger.BasicMergerStage;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;
import com.selvara.resourceprocessor.pipeline.stage.Stage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ORMMerger extends BasicStageWorker {

    public static final String EXTRAS_MERGER_MOC = "com.selvara.ORMMerger.EXTRAS_MERGER_MOC";

    /**
     * Stays null until setCache is called.
     */
    private ManagedObjectCache cache = null;

    public ORMMerger(Stage stage) {
        super();
        this.setStage(stage);
    }

    public final void setCache(ManagedObjectCache cache) {
        this.cache = cache;
    }

    @Override
    public Object process(Object input, Map<String, Object> extras) throws PipelineException {
        MappedResource mappedResource = (MappedResource) input;


        ManagedObject managedObject = null;

        if (mappedResource == null) { return managedObject; }

        // The caller must put the context in the extras under EXTRAS_MERGER_MOC.
        ManagedObjectContext moc = (ManagedObjectContext) extras.get(EXTRAS_MERGER_MOC);

        final String cacheKey = cache.getCacheKeyForMappedResource(mappedResource);

        managedObject = cache.getManagedObjectForCacheKey(cacheKey);

        final BasicMergerStage stage = ((BasicMergerStage) getStage());

        // If the object wasn't in the cache and we never got it, we retrieve it from the ORM.
        if (managedObject == null && !stage.expectedInCache(mappedResource)) {
            // Objects found in the store are not added to the cache; only newly inserted ones are,
            // below.
            managedObject = moc.getObjects(mappedResource.getName()).get(mappedResource.getKeys());
        }

        boolean needsSave = false;

        // If we don't have a managed object yet, we're inserting a new one into the managed object context.
        if (managedObject == null) {

            // The insert already carries both fields and keys, so no extra save is needed for a
            // new object.
            Entity entity = moc.getDataModel().getEntity(mappedResource.getName());

            ContentValues cv = this.convertFieldsToContentValue(entity, mappedResource);
            managedObject = moc.insertObject(mappedResource.getName(), cv);

            cache.setManagedObject(managedObject, cacheKey);

        } else if (mappedResource.getFields() != null) {
            for (Map.Entry<String, Object> entry : mappedResource.getFields().entrySet()) {
                managedObject.setValue(entry.getKey(), entry.getValue());
            }
            needsSave = true;
        }

        if (needsSave) {
            managedObject.save();
            needsSave = false;
        }

        if (mappedResource.getRelations() != null) {
            for (Map.Entry<String, Object> entry : mappedResource.getRelations().entrySet()) {
                Object relations = entry.getValue();

                // Sets are copied into a list so they take the list branch below.
                if (relations instanceof Set) {
                    Set<MappedResource> set = (Set<MappedResource>) relations;
                    relations = new ArrayList<MappedResource>(set);
                }

                Relationship inverseRelation = managedObject.getEntity().getRelationships().get(entry.getKey());
                if (relations instanceof List) {
                    RelatedManager rManager = managedObject.getRelatedObjects(entry.getKey());
                    List<ManagedObject> objects = new ArrayList<ManagedObject>();

                    for (MappedResource resource : (List<MappedResource>) relations) {
                        ManagedObject obj = (ManagedObject) this.process(resource, extras);
                        if (obj != null) {
                            objects.add(obj);
                        }
                    }

                    // Null results were dropped, so the relation ends up holding exactly the
                    // merged children; an empty list clears it.
                    rManager.replaceAll(objects);
                    needsSave = true;

                } else {
                    // A null related resource makes process return null, which clears the relation
                    // below.
                    ManagedObject relatedObject = (ManagedObject) this.process(relations, extras);
                    if(relatedObject != null ) {
                        // On a to-many relationship the link is set from the related object's
                        // inverse side and saved there; otherwise it is set on this object.
                        if (inverseRelation.isToManyRelationship()) {
                            relatedObject.setRelatedObject(inverseRelation.getInverseRelationshipName(), managedObject);
                            relatedObject.save();
                        } else {
                            managedObject.setRelatedObject(entry.getKey(), relatedObject);
                        }
                    } else {
                        managedObject.setRelatedObject(entry.getKey(), null);
                    }
                    needsSave = true;
                }
            }
        }

        // One save after all relations are applied.
        if (needsSave) {
            managedObject.save();
        }


        return managedObject;
    }

    /**
     * Keys are processed after fields, each looked up as a Field of the entity by name and passed
     * on even if the entity has no such field.
     */
    private ContentValues convertFieldsToContentValue(Entity entity, MappedResource map) {
        ContentValues cv = new ContentValues();

        if (map.getFields() != null) {
            for (Map.Entry<String, Object> entry : map.getFields().entrySet()) {
                Object value = entry.getValue();
                String field = entry.getKey();

                Field destinationField = entity.getFields().get(field);
                entity.updateContentValues(cv, value, field, destinationField);
            }
        }

        if (map.getKeys() != null) {
            for (Map.Entry<String, Object> entry : map.getKeys().entrySet()) {
                Object value = entry.getValue();
                String field = entry.getKey();

                Field destinationField = entity.getFields().get(field);
                entity.updateContentValues(cv, value, field, destinationField);
            }
        }

        return cv;
    }
}
