/*
 * A mutable record passing parsed data and its content type from the parser stage to the decoder
 * stage.
 */
package com.selvara.resourceprocessor.parser;

/**
 * Output of the parser stage and input of the decoder stage: the parsed data (a JSONArray or
 * JSONObject, a DOM Document, or null) with the content type it was fetched with.
 */
public class ParsedDocument {
	private String contentType = null;
	/**
	 * Typed Object because JSON and XML parsing give different types. Readers must check the type.
	 */
	private Object data = null;

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
