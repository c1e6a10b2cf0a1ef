/*
 * Hands out a new, empty JSONObject for each caller to fill.
 */
package com.yy.base.utils.json;

import org.json.JSONObject;

public class JsonParser {

    public static JSONObject obtainJSONObject() {
        return new JSONObject();
    }
}
