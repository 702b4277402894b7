/*
 * A mutable record of the model name, identifier and field map produced for one resource. All
 * three are null until set.
 */
package com.selvara.resourceprocessor.decoder;

import java.util.Map;

/**
 * Output of the decoder stage: the model name that routes it through the mapper stage, the remote
 * identifier and the decoded fields (may be null).
 */
public class DecodedResource {
	private String modelName = null;
	private String identifier = null;
	/**
	 * Keys are typed Object, unlike the String-keyed maps of MappedResource.
	 */
	private Map<Object, Object> fields = null;

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public Map<Object, Object> getFields() {
		return fields;
	}

	public void setFields(Map<Object, Object> fields) {
		this.fields = fields;
	}
}
