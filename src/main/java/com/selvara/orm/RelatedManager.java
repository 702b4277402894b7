package com.selvara.orm;

import android.content.ContentValues;

import com.selvara.orm.fields.Relationship;
import com.selvara.orm.models.ManagedObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Manages the to-many side of a relationship. Each link is stored on the related object, in the
 * reference field of the inverse relationship.
 */
public class RelatedManager {
	
	private ManagedObject managedObject = null;
	private Relationship relationship = null;
	
	public RelatedManager(ManagedObject managedObject, Relationship relationship) {
		this.managedObject = managedObject;
		this.relationship = relationship;
	}
	
	/**
	 * Retourne tous les objets liés
	 */
	public QuerySet all() {
		// La requête ramène les objets de l'entité liés grâce à la clef primaire
		Entity relatedEntity = managedObject.getManagedObjectContext().getDataModel().getEntity(relationship.getRelatedEntityName());
		// The inverse relationship is looked up by name on the related entity. Its reference field
		// holds the parent's id.
		Relationship inverseRel = relatedEntity.getRelationships().get(relationship.getInverseRelationshipName());
		String referenceFieldName = inverseRel.getReferenceFieldName();

		QuerySet qs = new QuerySet(managedObject.getManagedObjectContext(), relationship.getRelatedEntityName());
		return qs.filter(new Q(referenceFieldName, Q.EQ, managedObject.getId()));
	}
	
	/**
	 * Lie un objet à l'objet parent
	 */
	public void add(ManagedObject mo) {
		// The change is saved at once.
		mo.setRelatedObject(relationship.getInverseRelationshipName(), managedObject);
		mo.save();
	}
	
	/**
	 * Remplace la liste des objets liés 
	 */
	public void replaceAll(Collection<ManagedObject> collection) {
		// Objects in the collection that are already linked are kept. Linked objects missing from
		// the collection are detached. The remaining objects are attached through one update.
		QuerySet qs = all();
		
		// Sépare en deux listes les objets actuels et les nouveaux objets
		List<Long> existingObjectIds = new ArrayList<Long>();
		List<Long> newObjectIds = new ArrayList<Long>();
		
		for(ManagedObject mo : collection) {
			// Ne fait rien si la clef primaire est la même
			if(qs.result().contains(mo)) {
				existingObjectIds.add(mo.getId());
			} else {
				// Nouvel objet potentiel
				newObjectIds.add(mo.getId());
			}
		}
		
		// Détache les objets qui ne sont plus dans la liste
		clear(qs.filter(new Q("id", Q.IN, existingObjectIds).negate()));
		
		// Les nouveaux objets doivent être mis à jour avec la référence à l'objet parent
		Entity relatedEntity = managedObject.getManagedObjectContext().getDataModel().getEntity(relationship.getRelatedEntityName());
		Relationship inverseRel = relatedEntity.getRelationships().get(relationship.getInverseRelationshipName());
		
		ContentValues values = new ContentValues();
		values.put(inverseRel.getReferenceFieldName(), managedObject.getId());
		
		QuerySet qsToUpdate = new QuerySet(managedObject.getManagedObjectContext(), relationship.getRelatedEntityName());
		qsToUpdate.filter(new Q("id", Q.IN, newObjectIds)).update(values);
	}
	
	/**
	 * Créer et retourne un objet lié 
	 */
	public ManagedObject create(ContentValues values) {
		Entity relatedEntity = managedObject.getManagedObjectContext().getDataModel().getEntity(relationship.getRelatedEntityName());
		Relationship inverseRel = relatedEntity.getRelationships().get(relationship.getInverseRelationshipName());
		// This writes the reference into the caller's ContentValues.
		values.put(inverseRel.getReferenceFieldName(), managedObject.getId());
		
		return managedObject.getManagedObjectContext().insertObject(relatedEntity, values);
	}
	
	/**
	 * Supprime la relation avec l'objet
	 */
	public void remove(ManagedObject mo) {
		mo.setRelatedObject(relationship.getInverseRelationshipName(), null);		
		mo.save();
	}
	
	/**
	 * Détache tous les objets liés à l'objet parent
	 */
	public void clear() {
		clear(all());
	}
	
	private void clear(QuerySet qs) {
		Entity relatedEntity = managedObject.getManagedObjectContext().getDataModel().getEntity(relationship.getRelatedEntityName());
		Relationship inverseRel = relatedEntity.getRelationships().get(relationship.getInverseRelationshipName());
		String referenceFieldName = inverseRel.getReferenceFieldName();
		
		// Supprime la référence à l'objet dans tous les objets qui étaient liés
		ContentValues values = new ContentValues();
		// Related rows are only unlinked by nulling their reference; they are not deleted.
		values.putNull(referenceFieldName);
		
		qs.update(values);		
	}

}
