package com.valriza.framework;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The arguments the game sends with an action: a JSON array whose first object holds the named
 * values (payMode, itemCode, itemPrice, itemName, itemNumber, cpParam).
 */
public class CocosArgs {
    private final JSONArray args;

    public CocosArgs(JSONArray args) {
        this.args = args;
    }

    public JSONObject getJSONObject(int index) {
        // An index past the end, or an element that isn't an object, gives null.
        return args.optJSONObject(index);
    }

    /** The named value of the first object as text, or null when it is missing. */
    public String getString(String key) {
        JSONObject values = getJSONObject(0);
        // Numbers and booleans come back as text, e.g. 1 as "1".
        return values == null || values.isNull(key) ? null : values.optString(key);
    }
}
