/*
 * Fallback mapper that copies decoded fields unchanged into a String-keyed map. It keys the result
 * by "uuid" instead of the "identifier" key the Atom mappers use.
 */
package com.selvara.resourceprocessor.mapper.worker;

import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.mapper.MapperStageException;

import java.util.HashMap;
import java.util.Map;

public class PassThroughMapper extends BasicMapper {

	@Override
	public MappedResource getMappedResource(DecodedResource decodedResource, Map<String, Object> extras) throws MapperStageException {

		Map<String,Object> fields = new HashMap<String,Object>();
		// Requires non-null fields; entries whose key is not a String are silently dropped.
		for ( Map.Entry<Object,Object> decodedField : decodedResource.getFields().entrySet() ){
			if ( decodedField.getKey() instanceof String){
				fields.put((String) decodedField.getKey(), decodedField.getValue());
			}
		}

		MappedResource mappedResource = new MappedResource();
		mappedResource.setName(decodedResource.getModelName());
		mappedResource.setKey("uuid", decodedResource.getIdentifier());
		mappedResource.setFields(fields);

		return mappedResource;
	}

}
