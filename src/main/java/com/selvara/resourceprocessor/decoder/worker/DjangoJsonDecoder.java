/*
 * Decodes a JSON array of Django-style serialized objects, each with model, pk and an optional
 * fields object, into a list of DecodedResource. process visits the array in order and converts
 * each object with getResourceFromJsonRepresentation, which recurses into field values carrying a
 * non-empty model and hands plain nested objects and arrays to decodeDictionary and decodeArray,
 * which build Maps and Lists. Any JSONException ends the whole call as a DecoderStageException, so
 * no partial list is returned.
 */
package com.selvara.resourceprocessor.decoder.worker;

import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.decoder.DecoderStageException;
import com.selvara.resourceprocessor.parser.ParsedDocument;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A decoder that transformes JSON objects to Django models.
 * May throw a DecoderStageException for incorrectly formatted documents.
 */
public class DjangoJsonDecoder extends BasicStageWorker {

	@Override
	public Object process(Object input, Map<String, Object> extras) throws PipelineException {
		ParsedDocument doc = (ParsedDocument) input;
		List<DecodedResource> output = new ArrayList<DecodedResource>();
		// Requires the ParsedDocument data to be a JSONArray; an empty array gives an empty list.
		JSONArray dom = (JSONArray) doc.getData();
		for (int i = 0; i < dom.length(); i++) {
			try {
				// getJSONObject throws when an element is not an object, and so does a missing
				// model or pk below; both become the DecoderStageException.
				JSONObject obj = dom.getJSONObject(i);
				DecodedResource resource = getResourceFromJsonRepresentation(obj);
				output.add(resource);
			} catch (JSONException e) {
				throw new DecoderStageException(e);
			}
		}
		return output;
	}

	private DecodedResource getResourceFromJsonRepresentation(JSONObject jsonObject) throws JSONException {
		// Both keys are required: getString throws JSONException when either is absent.
		String modelName = jsonObject.getString("model");
		String value = jsonObject.getString("pk");
		DecodedResource r = new DecodedResource();
		r.setModelName(modelName);
		r.setIdentifier(value);
		
		Map<Object, Object> decodedMap = new HashMap<Object, Object>();
		
		JSONObject fields = jsonObject.optJSONObject("fields");
		if (fields != null) {
			JSONArray names = fields.names();
			if (names != null) {
				for (int namesIdx = 0; namesIdx < names.length(); namesIdx++) {
					String fieldName = names.getString(namesIdx);
					Object fieldDecodedValue = null;
					// Array fields: objects with a non-empty model become nested resources, and
					// every other item is kept as returned by get, so a model-less object item
					// stays a JSONObject; [{"model":"app.tag","pk":"1"}, 5] gives [DecodedResource
					// app.tag/1, 5].
					JSONArray fieldAsArray = fields.optJSONArray(fieldName);
					if (fieldAsArray != null) {
						List<Object> relations = new ArrayList<Object>();
						for (int fieldItemIdx = 0; fieldItemIdx < fieldAsArray.length(); fieldItemIdx++) {
							Object o = null;
							
							JSONObject fieldArrayItemAsObject = fieldAsArray.optJSONObject(fieldItemIdx);
							if (fieldArrayItemAsObject != null) {
								String fieldArrayItemAsObjectModelName = fieldArrayItemAsObject.optString("model");
								if (fieldArrayItemAsObjectModelName != null && fieldArrayItemAsObjectModelName.length() > 0) {
									o = getResourceFromJsonRepresentation(fieldArrayItemAsObject);
								}
							}
							
							if (o == null) {
								o = fieldAsArray.get(fieldItemIdx);
							}
							relations.add(o);
						}
						fieldDecodedValue = relations;
					}
					else {
						JSONObject fieldAsObject = fields.optJSONObject(fieldName);
						if (fieldAsObject != null) {
							// optString gives an empty string when model is missing, which routes
							// the object to decodeDictionary instead of a nested resource.
							String fieldAsObjectModelName = fieldAsObject.optString("model");
							if (fieldAsObjectModelName != null && fieldAsObjectModelName.length() > 0) {
								fieldDecodedValue = getResourceFromJsonRepresentation(fieldAsObject);
							}
							else {
								fieldDecodedValue = decodeDictionary(fieldAsObject);
							}
						}
						else {
							fieldDecodedValue = fields.get(fieldName);
						}
					}
					// JSON null at field level becomes Java null, so the key is still present in
					// the map with a null value.
					if (fieldDecodedValue != null && JSONObject.NULL.equals(fieldDecodedValue)) {
						fieldDecodedValue = null;
					}
					decodedMap.put(fieldName, fieldDecodedValue);
				}
			}
		}
		
		r.setFields(decodedMap);

		return r;
	}

	/**
	 * Recursively converts a plain object into a HashMap, nested arrays through decodeArray and
	 * nested objects through itself; {"a":[1,{"b":2}]} becomes {a=[1, {b=2}]}, with no special
	 * handling of model keys.
	 */
	private Object decodeDictionary(JSONObject jsonObject) throws JSONException {
		Map<Object, Object> decodedMap = new HashMap<Object, Object>();
		if (jsonObject != null) {
			JSONArray names = jsonObject.names();
			if (names != null) {
				for (int namesIdx = 0; namesIdx < names.length(); namesIdx++) {
					String fieldName = names.getString(namesIdx);
					JSONArray fieldAsArray = jsonObject.optJSONArray(fieldName);
					if (fieldAsArray != null) {
						decodedMap.put(fieldName, decodeArray(fieldAsArray));
					}
					else {
						JSONObject fieldAsDict = jsonObject.optJSONObject(fieldName);
						if (fieldAsDict != null) {
							decodedMap.put(fieldName, decodeDictionary(fieldAsDict));
						}
						else {
							decodedMap.put(fieldName, jsonObject.get(fieldName));
						}
					}
				}
			}
		}
		return decodedMap;
	}

	/**
	 * Counterpart of decodeDictionary for arrays, keeping element order; scalar items, including
	 * JSONObject.NULL, are added as returned by get.
	 */
	private Object decodeArray(JSONArray jsonArray) throws JSONException {
		List<Object> array = new ArrayList<Object>();
		for (int fieldItemIdx = 0; fieldItemIdx < jsonArray.length(); fieldItemIdx++) {
			JSONObject fieldDict = jsonArray.optJSONObject(fieldItemIdx);
			if (fieldDict != null) {
				array.add(decodeDictionary(fieldDict));
			}
			else {
				JSONArray fieldArray = jsonArray.optJSONArray(fieldItemIdx);
				if (fieldArray != null) {
					array.add(decodeArray(fieldArray));
				}
				else {
					array.add(jsonArray.get(fieldItemIdx));
				}
			}
		}
		return array;
	}
	
}
