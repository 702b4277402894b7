/*
 * Converts link records between one flat string and, one way, a list of JSON objects or, the other
 * way, a list of string maps. Each key and value is joined with "==value==", pairs with "==pair=="
 * and records with "==item==". parseData builds the string, and deserializeData reads it back.
 * CsoecAlert and CsoecNews call deserializeData on their stored linksValue, and only when it is
 * non-null.
 */
package com.selvara.csoec.model;

import android.text.TextUtils;

import com.selvara.logutils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CsoecLinksSerializer {
    private static final String ITEM_SEPARATOR = "==item==";
    private static final String KEY_VALUE_SEPARATOR = "==value==";
    private static final String PAIR_SEPARATOR = "==pair==";

    /**
     * Splits the string by item, then by pair, then into key and value. For example,
     * "t==value==A==pair==u==value==B" gives one map {t=A, u=B}. A pair lacking a value is
     * skipped, anything after a second "==value==" is ignored, a repeated key keeps its last
     * value, and a record with fewer than two keys is dropped. An empty string yields an empty
     * list.
     */
    public final List<Map<String, String>> deserializeData(String serializedData){
        List<Map<String, String>> deserializedData = new ArrayList<Map<String,String>>();
        String[] serializedItems = serializedData.split(ITEM_SEPARATOR);
        for (String serializedItem : serializedItems) {
            String[] serializedKeyValues = serializedItem.split(PAIR_SEPARATOR);
            Map<String, String> mappedKeyValue = new HashMap<String, String>(2);

            for (String serializedKeyValue : serializedKeyValues) {
                String[] splittedKeyValue = serializedKeyValue.split(KEY_VALUE_SEPARATOR);
                if(splittedKeyValue.length > 1) {
                    mappedKeyValue.put(splittedKeyValue[0], splittedKeyValue[1]);
                }
            }

            if(mappedKeyValue.size() > 1) {
                deserializedData.add(mappedKeyValue);
            }
        }
        return deserializedData;
    }

    /**
     * Writes each object's fields with non-empty values as key-value pairs and drops any object
     * with fewer than two such fields, so the output passes the same filter in deserializeData. A
     * field that throws JSONException is logged and skipped, and an empty input list gives an
     * empty string.
     */
    public final String parseData(List<JSONObject> deserializedData){
        ArrayList<String> serializedItems = new ArrayList<String>(deserializedData.size());
        for (JSONObject jsonObject : deserializedData) {
            JSONArray names = jsonObject.names();
            if(names != null) {
                ArrayList<String> serializedKeyValues = new ArrayList<String>(names.length());
                for (int namesIdx = 0; namesIdx < names.length(); namesIdx++) {
                    try {
                        String fieldName = names.getString(namesIdx);
                        String fieldValue = jsonObject.getString(fieldName);
                        if (fieldValue.length() > 0) {
                            serializedKeyValues.add(fieldName + KEY_VALUE_SEPARATOR + fieldValue);
                        }
                    } catch (JSONException e) {
                        Log.e(this.getClass().getName(), e.getLocalizedMessage());
                    }
                }
                if (serializedKeyValues.size() > 1) {
                    serializedItems.add(TextUtils.join(PAIR_SEPARATOR, serializedKeyValues));
                }
            }
        }
        return TextUtils.join(ITEM_SEPARATOR, serializedItems);
    }
}
