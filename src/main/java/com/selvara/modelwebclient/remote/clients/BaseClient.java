/*
 * Shared base for remote clients that fetch over HTTP and turn responses into model objects. A
 * lazily built HttpFetcher sends the requests and addOptionsInPath builds their query strings.
 * parseJSON or parseData then read the response body, and getMappedObject hands each JSON object
 * or resource to the mapper worker registered for its model. The ORMLite helper passed to the
 * constructor is kept for the client's life and given to each mapper before it maps.
 */
package com.selvara.modelwebclient.remote.clients;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.selvara.httpfetcher.HttpFetcher;
import com.selvara.httpfetcher.HttpFetcherFactory;
import com.selvara.logutils.Log;
import com.selvara.modelwebclient.remote.mapper.MapperWorkersDatabase;
import com.selvara.modelwebclient.remote.mapper.RippleMapperWorker;
import com.selvara.modelwebclient.remote.model.ModelResource;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class BaseClient {
	private OrmLiteSqliteOpenHelper helper = null;
	private HttpFetcher fetcher = null;
	
	/**
	 * Timeout in seconds; getFetcher multiplies it by 1000, so the fetcher gets 60000.
	 */
	private final static int REMOTE_CLIENT_DEFAULT_TIMEOUT = 60;
	
	public BaseClient(OrmLiteSqliteOpenHelper helper) {
		this.helper = helper;
	}
	
	public final HttpFetcher getFetcher() {
		// The fetcher is created on the first call and reused afterwards, so the timeout and
		// redirect setting are applied only once per client.
		if (this.fetcher == null) {
			this.fetcher = HttpFetcherFactory.getInstance().getHttpFetcher();
			
			this.fetcher.setTimeout(REMOTE_CLIENT_DEFAULT_TIMEOUT * 1000);
			// Lets redirect chains revisit a URL, which the Apache client rejects by default.
			this.fetcher.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
		}
		
		return this.fetcher;
	}

	protected final OrmLiteSqliteOpenHelper getHelper() {
		return this.helper;
	}
	
	protected final RippleMapperWorker mapperWorkerForModel(String model) {
		return MapperWorkersDatabase.getInstance().getMapperWorkerForModel(model);
	}
	
	/**
	 * Appends options as a UTF-8 encoded query string, e.g. {q: "a b"} gives "?q=a+b", or "&q=a+b"
	 * after a path that already holds a query. A null or empty map leaves the path unchanged, pairs with a null key or value are skipped, and order
	 * follows the map's key order.
	 */
	protected final void addOptionsInPath(StringBuffer path, Map<String, String> options) {
		if (options != null && options.size() > 0) {
			if (path.indexOf("?") < 0)
				path.append("?");
			else if (!path.toString().endsWith("?") && !path.toString().endsWith("&"))
				path.append("&");
			
			// The first written pair follows the '?' or '&' added above, and each later pair gets
			// its own '&'; a skipped null pair adds nothing.
			boolean firstWasPassed = false;
			
			for (String key : options.keySet()) {
				String value = options.get(key);
				
				if (key != null && value != null) {
					if (firstWasPassed)
						path.append("&");
					else
						firstWasPassed = true;
					
					try {
						path.append(URLEncoder.encode(key, "UTF-8"));
						path.append("=");
						path.append(URLEncoder.encode(value, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						Log.e(BaseClient.class.getName(), "Cannot encode param : " + e.getLocalizedMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when no mapper worker is registered for the object's model.
	 */
	protected final Object getMappedObject(Object obj) throws JSONException {
		Object mappedObject = null;
		// Objects that are neither JSON nor ModelResource use their Java class name as the model
		// key.
		String objectModel = obj.getClass().getName();
		
		if (obj instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) obj;
			// getString throws JSONException when there is no "model" key, so such input fails
			// rather than mapping to null.
			objectModel = jsonObject.getString("model");
		} else if (obj instanceof ModelResource) {
			ModelResource modelResource = (ModelResource) obj;
			objectModel = modelResource.getModel();
		}
		
		RippleMapperWorker mapper = this.mapperWorkerForModel(objectModel);
		
		if (mapper != null) {
			// Set right before mapping so the worker reads and writes through this client's
			// database helper.
			mapper.setHelper(this.getHelper());
			mappedObject = mapper.mappedObject(obj);
		}
		
		return mappedObject;
	}
	
	/**
	 * Returns null when the response has no entity or the trimmed body starts with neither '{' nor
	 * '['; a plain "OK" body gives null.
	 */
	public final JSONArray parseJSON(HttpResponse response) throws JSONException, ParseException, IOException {
		JSONArray jsonResponse = null;
        HttpEntity tempEntity = response.getEntity();
        
        if (tempEntity != null) {
	        HttpEntity entity = new BufferedHttpEntity(tempEntity);
	        String rawResponse = EntityUtils.toString(entity, "UTF-8").trim();
	        
	        if (rawResponse.startsWith("{") || rawResponse.startsWith("[")) {
		        Object jsonResult = new JSONTokener(rawResponse).nextValue();
		        
		        // A single object is wrapped so callers always get an array
		        if (jsonResult instanceof JSONObject) {
		        	jsonResponse = new JSONArray();
		        	jsonResponse.put((JSONObject) jsonResult);
		        } else if (jsonResult instanceof JSONArray) {
		        	jsonResponse = (JSONArray) jsonResult;
		        }
	        }
        }
        
        return jsonResponse;
	}
	
	/**
	 * Reads the whole body into memory; returns null when the response has no entity.
	 */
	public final byte[] parseData(HttpResponse response) throws IOException {
		byte[] fileData = null;
        HttpEntity tempEntity = response.getEntity();
        
        if (tempEntity != null) {
	        HttpEntity entity = new BufferedHttpEntity(tempEntity);
	        fileData = EntityUtils.toByteArray(entity);
        }
        
        return fileData;
	}
}
