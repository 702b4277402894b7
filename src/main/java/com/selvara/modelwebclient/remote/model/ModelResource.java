/*
 * A plain holder for the model name, identifier and field map of one remote representation. All of
 * them are null until set.
 */
package com.selvara.modelwebclient.remote.model;

import java.util.Map;

/**
 * A remote representation: its model name, which picks the mapper worker, its identifier and its
 * fields.
 */
public class ModelResource {
	private String model = null;
	private String identifier = null;
	private Map<String, Object> fields = null;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public Map<String, Object> getFields() {
		// Returns the stored map itself, so changes to it are seen by every holder of this
		// resource.
		return fields;
	}

	public void setFields(Map<String, Object> fields) {
		this.fields = fields;
	}
}
