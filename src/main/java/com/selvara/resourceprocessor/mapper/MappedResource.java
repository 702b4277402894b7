/*
 * A mutable record of one entity: its name, its ordered keys, its fields and its relations.
 */
package com.selvara.resourceprocessor.mapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Output of the mapper stage: the entity name, its keys in insertion order, its fields and its
 * relations (both may be null).
 */
public class MappedResource {
	private String name = null;
	/**
	 * LinkedHashMap keeps keys in insertion order. Setting an existing key replaces its value but
	 * keeps its first position.
	 */
	private final Map<String, Object> keys = new LinkedHashMap<String, Object>();
	/**
	 * Fields and relations stay null until set, so readers must handle null.
	 */
	private Map<String, Object> fields = null;
	private Map<String, Object> relations = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, Object> getKeys() {
		return keys;
	}

	public void setKey(String key, Object value) {
		this.keys.put(key, value);
	}

	public Map<String, Object> getFields() {
		return fields;
	}

	public void setFields(Map<String, Object> fields) {
		this.fields = fields;
	}

	public Map<String, Object> getRelations() {
		return relations;
	}

	public void setRelations(Map<String, Object> relations) {
		this.relations = relations;
	}
}
