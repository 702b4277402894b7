/*
 * Holds what a fetch worker produces for the later stages: the open content stream, optional
 * metadata, a content type and the request it came from.
 */
package com.selvara.resourceprocessor.fetcher;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

public class FetchedData
implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The stream is left open, and whoever reads it must close it.
	 */
	private InputStream stream = null;
	/**
	 * File and asset workers leave this null, while HttpFetcher fills it with the response
	 * headers.
	 */
	private Map<String,String> metadata = null;
	
	private String contentType = null;
	private ResourceRequest sourceUrlRequest = null;
	
	public FetchedData(InputStream data, Map<String,String> metadata, String contentType, ResourceRequest sourceUrlRequest) {
		this.stream = data;
		this.metadata = metadata;
		this.sourceUrlRequest = sourceUrlRequest;
		this.contentType = contentType;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	/**
	 * Content type is the only field that can change after construction.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public InputStream getStream() {
		return stream;
	}
	
	public Map<String,String> getMetadata() {
		return metadata;
	}
	
	public ResourceRequest getSourceUrlRequest() {
		return sourceUrlRequest;
	}
}
