/*
 * Keeps managed objects in memory under a string key built from a mapped resource's name and key
 * pairs, and counts lookups that find or miss an object so stats() can report a hit ratio. Callers
 * build a key with getCacheKeyForMappedResource, then read with getManagedObjectForCacheKey and
 * write with setManagedObject.
 */
package com.selvara.rest.orm.merger.worker;

import com.selvara.logutils.Log;
import com.selvara.orm.models.ManagedObject;
import com.selvara.resourceprocessor.mapper.MappedResource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ManagedObjectCache {
    private int cacheHit = 0;
    private int cacheMiss = 0;

    public String stats(){
        int cacheRequests = cacheHit + cacheMiss;
        float hitRatio = 0;
        // With no lookups yet the ratio stays 0 instead of dividing by zero; with 3 hits and 1
        // miss it is 0.75, printed as "75.00 %".
        if(cacheRequests > 0){
            hitRatio = ((float)cacheHit) / ((float)cacheRequests);
        }
        return String.format(Locale.ENGLISH ,
                "ManagedObjectCache: %d cache requests, %.2f %% cache hit ratio", cacheRequests, 100.0f * hitRatio);
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs only if the garbage collector finalizes the cache, so the stats line appears at
        // that point, not at a fixed time.
        if(Log.LOGGING)
            Log.i(getClass().getName(), "[STATS] " + stats());
        super.finalize();
    }

    private final Map<String, ManagedObject> cache = new HashMap<String, ManagedObject>();

    public Map<String, ManagedObject> getCache() {
        return cache;
    }


    // The entities in this map are indexed depending on their type and key.
    public ManagedObject getManagedObjectForCacheKey(String cacheKey) {
        ManagedObject result = cache.get(cacheKey);

        // Only lookups through this method are counted; reads through getCache and writes through
        // setManagedObject leave the counters unchanged.
        if(result != null)
            cacheHit++;
        else
            cacheMiss++;

        return result;
    }

    public void setManagedObject( ManagedObject object, String cacheKey) {
        // An object already stored under the same key is replaced.
        cache.put(cacheKey, object);
    }

    public String getCacheKeyForMappedResource(MappedResource mappedResource) {
        String result = null;

        if (mappedResource != null) {
            // For name "User" and keys {id=5} the key is "User:id:5"; with several keys their
            // order follows the keys map's iteration order, and a null resource gives a null key.
            StringBuilder cacheKey = new StringBuilder(mappedResource.getName());
            for (Map.Entry<String, Object> key : mappedResource.getKeys().entrySet()) {
                cacheKey.append(":").append(key.getKey()).append(":").append(key.getValue());
            }
            result = cacheKey.toString();
        }
        return result;
    }

}
