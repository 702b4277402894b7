package com.selvara.orm;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.net.Uri;

import com.selvara.orm.fields.Field;
import com.selvara.orm.fields.FieldFactory;
import com.selvara.orm.fields.OneToManyRelationship;
import com.selvara.orm.fields.OneToOneKeyField;
import com.selvara.orm.fields.OneToOneRelationship;
import com.selvara.orm.fields.Relationship;
import com.selvara.orm.models.ManagedObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a whole data model, built from a list of data Entities
 * 
 */
@SuppressLint("DefaultLocale")
public class DataModel {
	/**
	 * Domain name system identifier for the data model. In a
	 * <code>ContentProvider</code> definition for example, the authority
	 * attribute is defined as in the sample below <code>
	 * <app androidorm:authority="com.yourcompany.app" ...>
	 * </code>
	 * */
	private String authority = null;

	/**
	 * Inverse relations are built once, lazily, on the first lookup. Entities registered
	 * afterwards do not trigger a rebuild.
	 */
	private boolean didBuiltInverseRelationships = false;
	/**
	 * Set during the build so that the getEntity and validate calls it makes return at once
	 * instead of re-entering it.
	 */
	private boolean checkingDataModel = false;

	private Uri.Builder uriBuilder = null;

	/**
	 * Keyed by the exact name given, unlike registry, so "Car" and "car" cache separate URIs.
	 */
	private final Map<String, Uri> uriForEntityName = new HashMap<String, Uri>();
	/**
	 * Keys are entity names lowercased with the default locale. A second entity whose lowercased
	 * name matches replaces the first.
	 */
	private final Map<String, Entity> registry =  new HashMap<String, Entity>();
	
	/**
	 * Create an empty Data model
	 * @param authority The app authority
	 */
	public DataModel(final String authority) {
		this.authority = authority;
	}
	
	/**
	 * Register a new Entity inside the data model and return it
	 * @param type The {@link ManagedObject} class of the new entity
	 * @param fields The fields for the new entity
	 * @param relations The relation for the new entity
	 * @return The created entity
	 */
	public Entity register(final Class<? extends ManagedObject> type, final Map<String, Field> fields,  final Map<String, Relationship> relations) {
		// The name is the simple class name, so two model classes with the same simple name in
		// different packages collide.
		final Entity e = new Entity(type.getSimpleName(), fields, relations,  type);
		register(e);
		return e;
	}
	
	/**
	 * Register a new Entity inside the data model, fields and relations will be deduced by introspecting the model class
	 * @param type The {@link ManagedObject} class of the new entity
	 */
	public Entity register(final Class<? extends ManagedObject> type) {
		final Map<String, Field> fields = new HashMap<String, Field>();
		final Map<String, Relationship> relations = new HashMap<String, Relationship>();
		// Registered with empty maps first. Entity keeps these same map instances, so whatever
		// introspection adds through e is what the model sees.
		final Entity e = register(type, fields, relations);
		final FieldFactory fieldFactory = new FieldFactory(e);
		fieldFactory.introspectModelClass(type);
		return e;
	}	
	/**
	 * Register an entity
	 * @param e The entity to register
	 * @return The entity registered
	 */
	public Entity register(final Entity e) {
		e.setDataModel(this);
		registry.put(e.getName().toLowerCase(), e);
		return e;
	}

	/**
	 * Get all data model entities
	 * 
	 * @return All entities
	 */
	public Iterable<Entity> entities() {
		// Unlike getRegisteredEntities(), this builds and validates the inverse relations first.
		buildInverseRelationsIfNeeded();
		return registry.values();
	}

	/**
	 * Get a project entity by it's name
	 * 
	 * @param name
	 *            The entity name
	 * @return The entity or null if not found
	 */
	public Entity getEntity(final String name) {
		buildInverseRelationsIfNeeded();
		return registry.get(name.toLowerCase());
	}

	/** Content uri of the given entity, cached per entity name */
	public Uri getUri(final String name) {
		Uri uri = uriForEntityName.get(name);
		if (uri == null) {
			final Uri.Builder builder = getUriBuilder();
			builder.path(name);
			uri = builder.build();
			uriForEntityName.put(name, uri);
		}
		return uri;
	}

	/** Content uri of the given entity row, see {@link #getUri(String)} */
	public Uri getUri(final String name, final long rowID) {
		final Uri uri = getUri(name);
		return ContentUris.withAppendedId(uri, rowID);
	}

	/**
	 * Check if the given uri match the data model authority
	 * 
	 * @param uri
	 * @return true if match
	 */
	public boolean canHandle(final Uri uri) {
		// The uri must carry an authority. The comparison ignores case.
		return uri.getAuthority().equalsIgnoreCase(authority);
	}

	/**
	 * Return an entity by its implementation class
	 * 
	 * @param type
	 *            The model class
	 * @return The entity or null if not found
	 */
	public Entity getEntity(
			final Class<? extends ManagedObject> type) {
		buildInverseRelationsIfNeeded();
		return registry.get(type.getSimpleName().toLowerCase());
	}

	/** {@link #authority} */
	public final String getAuthority() {
		return authority;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder("Datamodel with ");
		b.append(registry.size()).append(" models:");
		for (final Entity e: registry.values()) {
			b.append("\t" + e.getName());
		}
		return b.toString();
	}

	/**
	 * As the datamodel can be built in arbitrary order, we should identify
	 * relationships in a second step
	 * 
	 * TODO: report all errors in one pass
	 */
	private void buildInverseRelationsIfNeeded() {
		if (didBuiltInverseRelationships || checkingDataModel) {
			return;
		}
		checkingDataModel = true;
		// build all inverse relations
		for (final Entity e : registry.values()) {
			// A copy is walked, as a relation to the entity itself puts its inverse into the same map.
			final Map<String, Relationship> relations = new HashMap<String, Relationship>(e.getRelationships());
			for (final Map.Entry<String, Relationship> fk : relations.entrySet()) {
				final Relationship r = fk.getValue();
				final String key = fk.getKey();
				// create an inverse relationship if needed
				if (!r.isToManyRelationship()) {
					final Entity remote = getEntity(r.getRelatedEntityName());
					if (remote == null) {
						checkingDataModel = false;
						throw new RuntimeException("Entity " + e.getName() + " defines a relation to entity " + r.getRelatedEntityName() + " which does not exist in the datamodel");
					}
					final String inverseRelationName = r.getInverseRelationshipName();
					final Relationship existingInverseRelationship = remote.getRelationships().get(inverseRelationName);
					if (existingInverseRelationship == null) {
						final Relationship inverse;
						if (r instanceof OneToOneKeyField) {
							inverse = new OneToOneRelationship(inverseRelationName, e.getName(), key);
						} else {
							inverse = new OneToManyRelationship(inverseRelationName, e.getName(), key);
						}
						remote.getRelationships().put(inverseRelationName, inverse);
					}
				}
			}
		}

		// Validation runs only after every inverse exists, so a to-one relation finds its
		// generated inverse. The first failure aborts as a RuntimeException.
		try {
			for (final Entity e : registry.values()) {
				e.validate();
			}
		} catch (final EntityValidationException e1) {
			checkingDataModel = false;
			throw new RuntimeException("Datamodel validation failed", e1);
		}
		checkingDataModel = false;
		// Reached only when every entity validated.
		didBuiltInverseRelationships = true;
	}

	private Uri.Builder getUriBuilder() {
		if (uriBuilder == null) {
			uriBuilder = new Uri.Builder();
			uriBuilder.scheme("content");
			uriBuilder.authority(authority);
		}
		return uriBuilder;
	}

	/**
	 * FIXME: refactor and use an iterator instead
	 * @return The data model {@link Entity}
	 */
	public final Collection<Entity> getRegisteredEntities() {
		// Returns the live registry values without building inverse relations.
		return registry.values();
	}
}
