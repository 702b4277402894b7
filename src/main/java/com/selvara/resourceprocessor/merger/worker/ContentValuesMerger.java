/*
 * Flattens a MappedResource into an Android ContentValues whose values are all strings. The
 * resource name goes under "resourceName", each key under "identifier+" plus its key name, each
 * field under its own name, and each relation under its name. A collection relation becomes a
 * comma-separated list of first key values. Any other relation becomes its key map's toString()
 * text.
 */
package com.selvara.resourceprocessor.merger.worker;

import android.content.ContentValues;

import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.Collection;
import java.util.Map;

public class ContentValuesMerger extends BasicStageWorker {
  @Override
  public Object process(Object in, Map<String, Object> extras) throws PipelineException {
    MappedResource resource = (MappedResource) in;
    ContentValues mergedResource = new ContentValues();
    mergedResource.put("resourceName", resource.getName());
    for (Map.Entry<String, Object> aKey : resource.getKeys().entrySet()) {
      // Null values are stored as the text "null"; for example, key "id" holding 42 is stored
      // under "identifier+id" as "42".
      String value = "null";
      if (aKey.getValue() != null) {
        value = aKey.getValue().toString();
      }
      mergedResource.put("identifier+" + aKey.getKey(), value);
    }

    for (Map.Entry<String, Object> anEntry : resource.getFields().entrySet()) {
      String value = "null";
      if (anEntry.getValue() != null) {
        value = anEntry.getValue().toString();
      }
      mergedResource.put(anEntry.getKey(), value);
    }
    if (resource.getRelations() != null) {
      // Relations are put last, so one named like a field or "resourceName" replaces that earlier
      // value.
      for (Map.Entry<String, Object> aRelationEntry : resource.getRelations().entrySet()) {
        if (aRelationEntry.getValue() instanceof Collection<?>) {
          StringBuffer buffer = new StringBuffer();
          // comma-separated list of the first key of each related resource
          for (MappedResource aResource : (Collection<MappedResource>) aRelationEntry.getValue()) {
            if (buffer.length() != 0) {
              buffer.append(",");
            }
            // Takes the value of the first key in the related resource's key-map iteration order; an
            // empty key map throws ArrayIndexOutOfBoundsException.
            buffer.append(aResource.getKeys().values().toArray()[0]);
          }
          mergedResource.put(aRelationEntry.getKey(), buffer.toString());
        } else {
          // A non-collection relation must be a MappedResource, or the cast throws; a null one
          // passes the cast and fails at getKeys().
          MappedResource aResource = (MappedResource) aRelationEntry.getValue();
          mergedResource.put(aRelationEntry.getKey(), aResource.getKeys().toString());
        }
      }
    }

    return mergedResource;
  }
}
