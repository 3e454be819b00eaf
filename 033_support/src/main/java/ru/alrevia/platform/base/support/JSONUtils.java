package ru.alrevia.platform.base.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * JSON helpers on Gson.
 */
public class JSONUtils {

    public static Gson GSON = new Gson();

    /**
     * Reads the JSON object at url (UTF-8).
     */
    public static JsonObject getJsonRootObject(URL url) throws IOException {
        try (InputStream is = url.openStream(); Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Invalid JSON at " + url, e);
        }
    }

    public static JsonObject getJsonRootObject(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /**
     * Copies every member of from into into; where both hold an object under the same name the two
     * are merged the same way, any other value of from replaces the one in into.
     */
    public static void mergeObjects(JsonObject from, JsonObject into) {
        for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
            JsonElement old = into.get(entry.getKey());
            if (old != null && old.isJsonObject() && entry.getValue().isJsonObject()) {
                mergeObjects(entry.getValue().getAsJsonObject(), old.getAsJsonObject());
            } else {
                into.add(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * An object as a map of plain Java values: maps, lists, String, Boolean, Long or Double, null.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> element2map(JsonElement element) {
        return (Map<String, Object>) toJava(element);
    }

    private static Object toJava(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) element) {
                list.add(toJava(item));
            }
            return list;
        }
        JsonPrimitive p = element.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            String s = p.getAsString();
            return s.contains(".") || s.contains("e") || s.contains("E") ? (Object) p.getAsDouble() : (Object) p.getAsLong();
        }
        return p.getAsString();
    }
}
