package com.bravera.bravera.helpers.json;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Converts between JSON arrays of strings and Java string collections.
 */
public class JsonArrayConverter {

    /**
     * Every element must be a string; duplicates are dropped and the array's order is kept.
     */
    public static Set<String> toStringSet(JSONArray jsonArray) throws JSONException {
        Set<String> strings = new LinkedHashSet<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            strings.add(jsonArray.getString(i));
        }
        return strings;
    }

    public static JSONArray fromIterable(Iterable<String> strings) {
        JSONArray jsonArray = new JSONArray();
        for (String string : strings) {
            jsonArray.put(string);
        }
        return jsonArray;
    }
}
