/*
 * Converts a decoded Atom entry into a MappedResource. It reads fixed field names from the decoded
 * map, turns the "updated" timestamp into epoch milliseconds and copies the values into a new map
 * under output keys. It sets no relations.
 */
package com.selvara.resourceprocessor.mapper.worker;

import com.selvara.logutils.Log;
import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.mapper.MapperStageException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Worker for mapping Atom entries.
 */
public class AtomEntryMapper extends BasicMapper {

	@Override
	public MappedResource getMappedResource(DecodedResource decodedResource,
			Map<String, Object> extras) throws MapperStageException {

		String title = (String) decodedResource.getFields().get("title");
		String content = (String) decodedResource.getFields().get("content");
		// The decoded "summarytype" value is stored under the output key "contentType".
		String contentType = (String) decodedResource.getFields().get(
				"summarytype");
		String link = (String) decodedResource.getFields().get(
				"linkalternate");
		String copyright = (String) decodedResource.getFields().get("rights");
		String iconUrl = (String) decodedResource.getFields().get(
				"linkenclosure");
		// The identifier is stored both as the "uuid" field and as the "identifier" key below.
		String uuid = decodedResource.getIdentifier();
		String updatedString = (String) decodedResource.getFields().get(
				"updated");

		// Stays null when "updated" is absent or fails to parse, and that null is still stored
		// under "updatedDate".
		Long updatedDate = null;
		if (updatedString != null) {
			try {
				// A new SimpleDateFormat is built on every call because instances are not
				// thread-safe. Z expects an RFC 822 offset such as +0100, so the RFC 3339 forms
				// "Z" and "+01:00" are first written as "+0000" and "+0100".
				Date updatedDateAsDate = new SimpleDateFormat(
						"yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ")
						.parse(updatedString.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
				// For example, "1970-01-01T00:00:01Z" becomes "1970-01-01T00:00:01+0000" and gives
				// 1000.
				updatedDate = updatedDateAsDate.getTime();
			} catch (ParseException e) {
				// A parse failure is only logged, so mapping goes on and returns a resource
				// without a date.
				Log.e(AtomEntryMapper.class.getName(),
						"cannot parse updated date as long : e="
								+ e.getLocalizedMessage());
			}
		}

		Map<String, Object> mappedFields = new HashMap<String, Object>();
		mappedFields.put("title", title);
		mappedFields.put("content", content);
		mappedFields.put("contentType", contentType);
		mappedFields.put("linkalternate", link);
		mappedFields.put("rights", copyright);
		mappedFields.put("linkenclosure", iconUrl);
		mappedFields.put("uuid", uuid);
		mappedFields.put("updatedDate", updatedDate);

		MappedResource mappedResource = new MappedResource();
		mappedResource.setKey("identifier", decodedResource.getIdentifier());
		mappedResource.setName(decodedResource.getModelName());
		mappedResource.setFields(mappedFields);
		// Relations are null here, whereas AtomFeedMapper always sets a map, even an empty one.
		mappedResource.setRelations(null);

		return mappedResource;
	}

}
