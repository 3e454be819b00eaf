package ru.alrevia.platform.base.support;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Shared Gson instance and JSON parsing helpers.
 */
public class JSONUtils {

    public static final Gson GSON = new Gson();

    /**
     * The root object of the text; text that is empty, not JSON or not an object gives an empty
     * object.
     */
    public static JsonObject getJsonRootObject(String json) {
        try {
            JsonElement root = JsonParser.parseString(json);
            if (root != null && root.isJsonObject()) return root.getAsJsonObject();
        } catch (Exception e) {
            // not JSON: empty object
        }
        return new JsonObject();
    }
}
