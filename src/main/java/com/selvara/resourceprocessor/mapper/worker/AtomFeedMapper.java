/*
 * Converts a decoded Atom feed into a MappedResource with five copied text fields and an "entries"
 * relation. Each decoded entry is sent back through the owning stage, so the worker registered for
 * that entry's model name maps it. In DefaultMapperStage that is AtomEntryMapper for "atom.entry",
 * with PassThroughMapper as the fallback.
 */
package com.selvara.resourceprocessor.mapper.worker;

import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.mapper.MapperStageException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Worker for mapping atom feeds
 */
public class AtomFeedMapper extends BasicMapper {

	@Override
	public MappedResource getMappedResource(DecodedResource decodedResource,
			Map<String, Object> extras) throws MapperStageException {

		String title = (String) decodedResource.getFields().get("title");
		String subtitle = (String) decodedResource.getFields().get("subtitle");
		String authorname = (String) decodedResource.getFields().get(
				"authorname");
		String linkhref = (String) decodedResource.getFields().get("linkhref");
		String rights = (String) decodedResource.getFields().get("rights");
		// Unchecked cast: any element that is not a DecodedResource fails with a
		// ClassCastException inside the loop below.
		List<DecodedResource> entriesResources = (List<DecodedResource>) decodedResource
				.getFields().get("entries");

		Map<String, Object> mappedFields = new HashMap<String, Object>();
		mappedFields.put("title", title);
		mappedFields.put("subtitle", subtitle);
		mappedFields.put("authorname", authorname);
		mappedFields.put("linkhref", linkhref);
		mappedFields.put("rights", rights);

		Map<String, Object> mappedRelations = new HashMap<String, Object>();
		// Without decoded entries the relations map is left empty rather than null.
		if (entriesResources != null) {
			List<MappedResource> mappedEntries = new ArrayList<MappedResource>();
			for (DecodedResource entryResource : entriesResources) {
				// A PipelineException from the stage arrives wrapped as a MapperStageException and
				// aborts mapping of the whole feed.
				MappedResource entry = getMappedResourceForRelatedObject(
						entryResource, extras);
				mappedEntries.add(entry);
			}
			// Mapped entries keep the order of the decoded list.
			mappedRelations.put("entries", mappedEntries);
		}

		MappedResource mappedResource = new MappedResource();
		mappedResource.setKey("identifier", decodedResource.getIdentifier());
		mappedResource.setName(decodedResource.getModelName());
		mappedResource.setFields(mappedFields);
		mappedResource.setRelations(mappedRelations);

		return mappedResource;
	}

}
