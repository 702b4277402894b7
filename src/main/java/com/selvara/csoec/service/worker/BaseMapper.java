/*
 * Turns one decoded resource into a MappedResource for the entity whose name the subclass returns,
 * with the subclass supplying only that name. The source fields go through a ModelForm using the
 * static key-to-property tables, are validated, and then properties with no source value are
 * dropped and the links are stored as one serialized value. The extras map must hold the
 * ManagedObjectContext under EXTRAS_PARSER_MOC whenever the input has fields.
 */
package com.selvara.csoec.service.worker;

import com.selvara.csoec.model.CsoecLinksSerializer;
import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.mapper.MapperStageException;
import com.selvara.rest.forms.ModelForm;
import com.selvara.rest.orm.mapper.worker.BaseORMMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This is base class for every database mapper worker
 */
public abstract class BaseMapper extends BaseORMMapper {
    /** Mapping fields */
    private static final Map<String, String> FIELD_MAPPING;
    /** Optional mapping fields */
    private static final Map<String, String> OPTIONAL_FIELD_MAPPING;
    static {
        // Maps each source field key to a form property name. A HashMap holds one entry per key
        // and has no set iteration order, so the properties are set in an unspecified order.
        FIELD_MAPPING = new HashMap<String, String>();
        FIELD_MAPPING.put("summary_description", "summaryDescription");
        FIELD_MAPPING.put("summary_thumbnail_url", "summaryThumbnailUrlString");
        FIELD_MAPPING.put("summary_title", "summaryTitle");
        FIELD_MAPPING.put("creation_date", "creationTimestamp");
        FIELD_MAPPING.put("theme", "theme");
        FIELD_MAPPING.put("thumbnail_url", "thumbnailUrlString");
        FIELD_MAPPING.put("description", "fullDescription");
        FIELD_MAPPING.put("title", "title");
        FIELD_MAPPING.put("description", "fullDescription");
        FIELD_MAPPING.put("video_url", "videoUrlString");
        FIELD_MAPPING.put("master_title", "masterTitleUrlString");

        // Every key here is also in FIELD_MAPPING. The summary and creation_date keys are left
        // out, so their properties are never removed from the cleaned data.
        OPTIONAL_FIELD_MAPPING = new HashMap<String, String>();
        OPTIONAL_FIELD_MAPPING.put("theme", "theme");
        OPTIONAL_FIELD_MAPPING.put("thumbnail_url", "thumbnailUrlString");
        OPTIONAL_FIELD_MAPPING.put("description", "fullDescription");
        OPTIONAL_FIELD_MAPPING.put("title", "title");
        OPTIONAL_FIELD_MAPPING.put("description", "fullDescription");
        OPTIONAL_FIELD_MAPPING.put("video_url", "videoUrlString");
        OPTIONAL_FIELD_MAPPING.put("master_title", "masterTitleUrlString");
    }

    /**
     * Get the entity name
     * @return The entity name
     */
    @Override
    protected abstract String getEntityName();

    /**
     * Generate the mapped resource
     * @param input Resource decoded
     * @param extras Potential extras of fetch operation
     * @return THe mapped resource
     * @throws MapperStageException An exception can be thrown during mapping
     */
    @Override
    public MappedResource getMappedResource(DecodedResource input, Map<String, Object> extras) throws MapperStageException {
        // The context is only used inside the branch below, so it may be absent when the input has
        // no fields.
        ManagedObjectContext moc = (ManagedObjectContext)extras.get(EXTRAS_PARSER_MOC);

        Map<String, Object> data = null;
        // With null or empty fields, data stays null and the result carries only the key and the
        // entity name.
        if ((input.getFields() != null) && (!input.getFields().isEmpty())) {
            Entity entity = moc.getDataModel().getEntity(getEntityName());
            ModelForm form = new ModelForm(null, entity, null, new String[] {"favorite", "linksValue"});

            // We've to insert the identifier because it's never passed into fields map
            form.setValueForProperty(input.getIdentifier(), "uuid");

            // Each property is set even when its key is missing, in which case the value is null,
            // so validation sees the full set.
            for (Map.Entry<String, String> mappedFields : FIELD_MAPPING.entrySet())
                form.setValueForProperty(input.getFields().get(mappedFields.getKey()), mappedFields.getValue());

            // A failed validation stops the mapping and reports the form's readable messages.
            if (!form.isValid())
                throw new MapperStageException(form.getReadableValidationExceptions());

            data = form.getCleanedData();

            // Optional mapping
            for (Map.Entry<String, String> optionalMappedFields : OPTIONAL_FIELD_MAPPING.entrySet()) {
                // For example, if the JSON has no video_url, videoUrlString is removed, so the
                // stored data has no such column rather than a null value.
                if (input.getFields().get(optionalMappedFields.getKey()) == null)
                    data.remove(optionalMappedFields.getValue());
            }

            // Append serialized links to data object (insert into entity)
            Object objectRawValue = input.getFields().get("links");
            // The instanceof test is already false for null, so anything other than a List,
            // including a missing value, stores a null linksValue.
            if ( (objectRawValue != null) && (objectRawValue instanceof List) ) {
                List<JSONObject> objectRaw = (List<JSONObject>) objectRawValue;
                CsoecLinksSerializer serializer = new CsoecLinksSerializer();
                String value = serializer.parseData(objectRaw);
                data.put("linksValue", value);
            } else
                data.put("linksValue", null);
        }

        MappedResource mr = new MappedResource();
        // The key is always the identifier, whether or not any fields were mapped.
        mr.setKey("uuid", input.getIdentifier());
        mr.setName(getEntityName());
        mr.setFields(data);
        mr.setRelations(null);

        return mr;
    }
}
