package com.selvara.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.selvara.orm.fields.Field;
import com.selvara.orm.models.ManagedObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Query builder in which filter, exclude, limit, offset and orderBy each return a modified clone,
 * so the receiver keeps its conditions and can serve as a base for several derived querysets.
 */
public final class QuerySet implements Cloneable {
	
	private final static int NO_LIMIT = -1;
	
	
	private ManagedObjectContext managedObjectContext = null;
	private Entity entity = null;
	private int limit = NO_LIMIT;
	private int offset = 0;

	private Query query = null;
	
	private List<ManagedObject> result = null;
	
	
	public QuerySet(ManagedObjectContext managedObjectContext, Entity entity) {
		this.managedObjectContext = managedObjectContext;
		this.entity = entity;
		this.query = new Query(entity);
	}

	public QuerySet(ManagedObjectContext managedObjectContext, String entityName) {
		this(managedObjectContext, managedObjectContext.getDataModel().getEntity(entityName));
	}
	
	@Override
	public QuerySet clone() {
		// The fetched result is not copied, so a clone always runs its own query. Limit and offset
		// are copied both here and inside the cloned Query.
		QuerySet clone = new QuerySet(this.managedObjectContext, this.entity);
		clone.query = this.query.clone();
		clone.limit = this.limit;
		clone.offset = this.offset;
		return clone;
	}
	
	/**
	 * Filtre le queryset en fonction de l'expression fournie
	 * Remarque:
	 * 	- il y a aucun contrôle sur la validité des expressions (en terme de nom de champ)
	 * 	- les expressions doivent être au format SqlLite
	 */
	public QuerySet filter(String key, Object value) {
		// A single value is matched with "=" and a Collection with "IN". The value goes through
		// coerce first, so a Date arrives as its millisecond timestamp.
		String operator = Q.EQ;
		if(value instanceof Collection)
			operator = Q.IN;
		
		Q q = new Q(key, operator, coerce(value));
		return filter(q);
	}
	
	/**
	 * Filtre le queryset en fonction du Q fourni en paramètre
	 */
	public QuerySet filter(Q q) {
		QuerySet clone = this.clone();
		clone.query.add(q);
		return clone;
	}
	
	/**
	 * Exclut du queryset renvoyé les objets qui correspondent à l'expression fournie.
	 * 
	 * Remarque:
	 * 	- il y a aucun contrôle sur la validité des expressions (en terme de nom de champ)
	 * 	- les expressions doivent être au format SqlLite
	 */
	public QuerySet exclude(String key, Object value) {
		String operator = Q.EQ;
		if(value instanceof Collection)
			operator = Q.IN;
		
		Q q = new Q(key, operator, coerce(value));
		// Same condition as filter, negated, so matching rows are left out.
		return filter(q.negate());
	}
	
	/**
	 * Restreint le queryset à un certain nombre d'objet
	 */
	public QuerySet limit(int limit) {
		QuerySet clone = this.clone();
		clone.limit = limit;
		clone.query.setLimit(limit);
		return clone;
	}

	/**
	 * Debute le résultat du queryset à un certain offset (méthode à combiner
	 * avec la méthode "limit")
	 */
	public QuerySet offset(int offset) {
		QuerySet clone = this.clone();
		clone.offset = offset;
		clone.query.setOffset(offset);
		return clone;
	}
	
	/**
	 * Permet d'ordonner le queryset suivant un certain ordre.
	 * Remarque: prefixer le nom du champ par un tiret pour trier dans le sens décroissant
	 */
	public QuerySet orderBy(String... keys) {
		QuerySet clone = this.clone();
		
		// Keys are added in call order, so the first key has the highest sort priority. For
		// example "-created" becomes "created DESC", while "name" is kept as is and sorts in the
		// default order.
		for(String key : keys) {
			String orderByItem = key;
			
			if(key.startsWith("-")) {
				orderByItem = key.substring(1, key.length()) + " DESC";
			}
			
			clone.query.addOrderBy(orderByItem);
		}
		return clone;
	}
	
	/**
	 * Execute la requête et renvoie la matière
	 */
	public List<? extends ManagedObject> result() {
		// Rows are fetched on the first call only; later calls return the same list without
		// querying again.
		if(result == null) {
			result = new ArrayList<ManagedObject>();
			Cursor cursor = null;
			try {
				cursor = query.execute(managedObjectContext);
				// On an empty cursor moveToFirst leaves isAfterLast true, so the loop never runs
				// and the result is an empty list.
				cursor.moveToFirst();
				List<String> columns = Arrays.asList(cursor.getColumnNames());
				while(!cursor.isAfterLast()) {
					result.add(createManagedObject(cursor, columns));
					cursor.moveToNext();
				}
			} finally {
				// The cursor is closed even when building an object throws.
				if(cursor != null)
					cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Returns false and leaves the object untouched when no row has its id.
	 */
	public boolean refreshManagedObject(ManagedObject mo) {		
		boolean foundIt = false;
		
		// The id condition goes on a copy, so the queryset keeps its own conditions.
		Query refreshQuery = query.clone();
		refreshQuery.add(new Q("id", Q.EQ, mo.getId().longValue()));
		
		Cursor cursor = null;
		try {
			cursor = refreshQuery.execute(managedObjectContext);
			cursor.moveToFirst();
			List<String> columns = Arrays.asList(cursor.getColumnNames());
			
			// N'alimente les champs que si l'objet existe en DB
			if(!cursor.isAfterLast()) {
				int idIdx = columns.indexOf("id");

				mapFields(mo, cursor, idIdx);
				
				foundIt = true;
			}
		} finally {
			if(cursor != null)
				cursor.close();
		}
		
		return foundIt;
	}
	
	/**
	 * The id column is skipped because the object already carries its id in its Uri. Every other
	 * column must name a field of the entity, and its value is converted by that field's
	 * toReceiver.
	 */
	private void mapFields(ManagedObject mo, Cursor cursor, int idIdx) {
		for(int i=0; i<cursor.getColumnCount(); i++) {
			if(i == idIdx)
				continue;
			
			
			String colName = cursor.getColumnName(i);
			Field f = entity.getFields().get(colName);			
			Object value = f.toReceiver(cursor, i);
			mo.setValue(colName, value);
		}
	}

	/**
	 * The cache is keyed by the object Uri, so one row always maps to one instance. An instance
	 * already cached gets its fields overwritten by the fetched row.
	 */
	private ManagedObject createManagedObject(Cursor c, List<String> columns) {
		int idIdx = columns.indexOf("id");
		long id = c.getLong(idIdx);
		
		Uri objectUri = managedObjectContext.getDataModel().getUri(entity.getName(), id);
		
		ManagedObject mo = managedObjectContext.getFromCache(objectUri);
		if(mo == null) {
			try {
				Class<? extends ManagedObject> implementor = entity.getImplementation();
				// The implementation class needs a public constructor taking
				// (ManagedObjectContext, Uri). Any failure, including one in awakeFromFetch, is
				// rethrown as a RuntimeException.
				Constructor<? extends ManagedObject> constructor = implementor.getConstructor(ManagedObjectContext.class, Uri.class);
				
				mo = constructor.newInstance(managedObjectContext, objectUri);
				mo.awakeFromFetch();
				
				managedObjectContext.cache(mo);
			} catch (Exception e) {
				throw new RuntimeException("Unable find a suitable constructor for entity " + entity.getName(), e);
			}
		}
		
		// Fields are mapped after awakeFromFetch and after caching, so awakeFromFetch sees an
		// object whose fields are not yet filled.
		mapFields(mo, c, idIdx);
		
		return mo;
	}
	
	
	/**
	 * Transforme les objets en données lisible par Q
	 * 
	 * 	- Les objets d'une classe supportée par Q et null sont laissés tels quels
	 * 	- Les objets date sont transformé en timestamp
	 * 	- Les objets Uri sont transformé en id (valeur numérique)
	 * 	- Tous les autres objets sont traduit en chaîne de caractères. 
	 *  - Dans le cas d'un object ManagedObject, c'est getId() qui est envoyé 
	 *  - Si l'object est une collection, celle-ci est ré-instancié pour contenir des types lisible par Q
	 */
	public Object coerce(Object value) {
		// Collections are coerced item by item into a new list. For example [a Date, a Uri ending
		// in "/42"] becomes [its timestamp, 42L].
		if(value == null)
			return null;
		
		if(value instanceof Collection) {
			Collection<Object> values = (Collection<Object>) value;
			List<Object> coerceValues = new ArrayList<Object>(values.size());
			for(Object item : values) {
				coerceValues.add(coerce(item));
			}
			return coerceValues;
		}
		
		// Booleans are stored as 1/0
		if(value instanceof Boolean)
			return ((Boolean) value) ? 1 : 0;
		
		// Si la classe supporté, on ne modifie rien
		if(Q.SUPPORTED_CLASSES.contains(value.getClass()))
			return value;
		
		// Cas particulier de la date
		if(value instanceof Date) {
			// java.sql.Date extends java.util.Date, so it is already handled here.
			Date date = (Date) value;
			return date.getTime();
		}
		
		if(value instanceof java.sql.Date) {
			java.sql.Date date = (java.sql.Date) value;
			return date.getTime();
		}
		
		// Cas des URI
		if(value instanceof Uri) {
			Uri uri = (Uri) value;
			String idPart = uri.getLastPathSegment();
			if(idPart != null) {
				// A last segment that is not numeric makes parseLong throw NumberFormatException.
				// A Uri with no path segment falls through to the checks below.
				return Long.parseLong(idPart);
			}
		}
		
		// Cas des Objets managés
		if(value.getClass() == ManagedObject.class || ManagedObject.class.isAssignableFrom(value.getClass())) {
			ManagedObject mo = (ManagedObject) value;
			return mo.getId();
		}
		
		return value.toString();
	}
	
	/**
	 * Récupère un objet dans la base de données à partir de sa clé primaire. Si aucune
	 * valeur n'est trouvé, la fonction renvoie null. Si plusieurs objets correspondent, elle
	 * lève une exception
	 */
	public ManagedObject get(long id) {
		return get(new Q("id", Q.EQ, id));
	}
	
	/**
	 * Récupère un objet dans la base de données à partir des informations fournies dans la collection. 
	 * Cette fonction ne prend en paramètre que les champs de l'entité.
	 * 
	 * Une exception est levée si plusieurs objets sont trouvés
	 */
	public ManagedObject get(Map<String, Object> filter) {
		// The entries are ANDed together. Values are passed to Q as given, without going through
		// coerce.
		List<Q> components = new ArrayList<Q>();
		for(Map.Entry<String, Object> entry : filter.entrySet())
			components.add(new Q(entry.getKey(), Q.EQ, entry.getValue()));

		Q q = new Q().combine(components, Q.AND);
		return get(q);
	}
	
	/**
	 * Récupère un objet dans la base de données à partir du Q transmis en paramètres. Si aucun
	 * valeur n'est trouvé, la fonction renvoie null. Si plusieurs objets correspondent, elle
	 * lève une exception.
	 */
	public ManagedObject get(Q q) {
		// Filtering a clone keeps this queryset's cached result intact. The second result() call
		// below reuses the clone's cached list.
		QuerySet clone = this.filter(q);
		int size = clone.result().size();
		if(size > 1) {
			throw new RuntimeException(String.format(Locale.ENGLISH, "Too many rows returned for entity %s with query %s", entity.getName(), q));
		}
		
		return size == 1 ? clone.result().get(0) : null;	
	}

	public class GetOrCreateResult {
		private boolean created = false;
		private ManagedObject managedObject = null;
		
		protected GetOrCreateResult(boolean created, ManagedObject managedObject) {
			this.created = created;
			this.managedObject = managedObject;
		}
		
		public boolean isCreated() {
			return this.created;
		}
		
		public ManagedObject getManagedObject() {
			return this.managedObject;
		}
	}

	/**
	 * Récupère ou crée un objet en fonction de la définition fournie. Si plusieurs
	 * objets correspondent, elle lève une exception.
	 * 
	 * L'indicateur 'created' permet de déterminer si l'objet a été crée ou si l'objet retourné
	 * existait
	 */
	public GetOrCreateResult getOrCreate(Map<String, Object> filter, ContentValues defaults) {
		// An object is created only when get finds no match. When more than one object matches,
		// get throws first.
		ManagedObject mo = get(filter);
		boolean created = false;
		if(mo == null) {
			created = true;
			
			// Construction des valeurs à insérer
			ContentValues creationValues = new ContentValues();
			for(Map.Entry<String, Field> entry : entity.getFields().entrySet()) {
				Field field = entry.getValue();
				
				String fieldName = entry.getKey();
				// For each entity field, the filter value wins. A missing or null filter value
				// falls back to defaults. Keys that are not entity fields are not inserted.
				Object value = filter.get(fieldName);
				if(value == null) {
					value = defaults.get(fieldName);
				}
				
				// toDatabase must yield null, String, Byte, Integer, Double, Short or Long. Any
				// other type, such as Float or Boolean, throws below.
				value = field.toDatabase(value);
				if(value == null) {
					creationValues.putNull(fieldName);
					continue;
				}
				
				if(value instanceof String) {
					creationValues.put(fieldName, (String) value);
					continue;
				}
				
				if(value instanceof Byte) {
					creationValues.put(fieldName, (Byte) value);
					continue;
				}
				
				if(value instanceof Integer) {
					creationValues.put(fieldName, (Integer) value);
					continue;
				}
				
				if(value instanceof Double) {
					creationValues.put(fieldName, (Double) value);
					continue;
				}
				
				if(value instanceof Short) {
					creationValues.put(fieldName, (Short) value);
					continue;
				}
				
				if(value instanceof Long) {
					creationValues.put(fieldName, (Long) value);
					continue;
				}
				
				throw new RuntimeException("Cant map object to db type:" + value);
			}
			
			// Insertion en DB
			mo = managedObjectContext.insertObject(entity, creationValues);		
		}
		
		return new GetOrCreateResult(created, mo);
	}
	
	/**
	 * Renvoie l'objet du queryset ayant la plus grande valeur du champ fourni (filtres conservés),
	 * ou null si le queryset est vide
	 */
	public ManagedObject latest(String fieldName) {
		List<? extends ManagedObject> latest = orderBy("-" + fieldName).limit(1).result();
		return latest.isEmpty() ? null : latest.get(0);
	}
	
	/**
	 * Renvoie le dernier objet inséré du queryset, ou null si le queryset est vide
	 */
	public ManagedObject latest() {
		return latest("id");
	}

	
	/**
	 * Met à jour tous les objets correspondants
	 */
	public int update(ContentValues values) {
		// These run the query with its filters directly and neither use nor refresh the cached
		// result.
		return query.update(managedObjectContext, values);
	}
	
	/**
	 * Supprime les objets correspondants
	 */
	public void delete() {
		query.delete(managedObjectContext);
	}
	
	/**
	 * Compte les objets correspondants
	 */
	public long count() {
		return query.count(managedObjectContext);
	}
	
}
