package com.syrorex.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SwingUtils {

    /**
     * Returns the top-level keys of the object with their values; a nested object stays a
     * JSONObject.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject jsonObject) throws JSONException {
        // Values stay as JSONObject.get returns them, so a JSON null arrives as JSONObject.NULL,
        // not null.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonObject.get(key));
        }
        return map;
    }

    /**
     * Turns a push's data into the map that runPushNotification reads: each key with its value as
     * text. A JSON null is left out.
     */
    public static HashMap<String, String> convertOnsToModel(JSONObject pushObject) throws JSONException {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = pushObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // isNull is true for JSONObject.NULL. Example: {"a":1,"b":null} gives {a="1"}, with no
            // "null" string stored.
            if (!pushObject.isNull(key)) {
                // A number 1 becomes "1", and a nested object becomes its JSON text.
                map.put(key, pushObject.get(key).toString());
            }
        }
        return map;
    }
}
