package ru.alrevia.platform.base.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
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
 * Shared Gson instance and JSON parsing helpers.
 */
public class JSONUtils {

    public static final Gson GSON = new Gson();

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

    /**
     * The root object of the text; throws when the text is not JSON or its root is not an object.
     */
    public static JsonObject getJsonRootObjectUnsafe(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /**
     * Puts value under name in the object, in place of any value held there; not an object: no
     * change.
     */
    public static void replaceValue(JsonElement element, String name, JsonElement value) {
        if (element == null || !element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        object.remove(name);
        object.add(name, value);
    }

    /**
     * Fills a JSON tree in place: object(..) and array(..) step into a member, object() adds an
     * object to the current array and steps into it, up() steps back out.
     */
    public static class JsonBuilder {

        private final Deque<JsonElement> path = new ArrayDeque<>();

        private JsonBuilder(JsonObject root) {
            path.push(root);
        }

        public static JsonBuilder create(JsonObject root) {
            return new JsonBuilder(root);
        }

        /**
         * Steps into the object member name; replace puts a new empty object there even if one
         * exists.
         */
        public JsonBuilder object(String name, boolean replace) {
            JsonObject current = path.peek().getAsJsonObject();
            JsonElement member = current.get(name);
            if (replace || member == null || !member.isJsonObject()) {
                member = new JsonObject();
                current.add(name, member);
            }
            path.push(member);
            return this;
        }

        public JsonBuilder object() {
            JsonObject item = new JsonObject();
            path.peek().getAsJsonArray().add(item);
            path.push(item);
            return this;
        }

        public JsonBuilder array(String name) {
            JsonObject current = path.peek().getAsJsonObject();
            JsonElement member = current.get(name);
            if (member == null || !member.isJsonArray()) {
                member = new JsonArray();
                current.add(name, member);
            }
            path.push(member);
            return this;
        }

        public JsonBuilder string(String name, String value) {
            path.peek().getAsJsonObject().addProperty(name, value);
            return this;
        }

        public JsonBuilder bool(String name, boolean value) {
            path.peek().getAsJsonObject().addProperty(name, value);
            return this;
        }

        public JsonBuilder up() {
            if (path.size() > 1) path.pop();
            return this;
        }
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

    /**
     * Reads one object that a checker picked out of a tree.
     */
    public static abstract class ObjectWrapper {
        public abstract void wrap(JsonObject object, Map<String, Object> context, String path);
    }

    /**
     * Picks the objects of a tree to read: a wrapper for the object, or null to pass it by.
     */
    public static abstract class ObjectChecker {
        public abstract ObjectWrapper checkObject(JsonObject object);
    }

    /**
     * Walks every object of a tree, depth first, and hands each one the checker picks to its
     * wrapper with the shared context and the object's path ("$", "$.a", "$.a[0]").
     */
    public static class JsonTraverse {

        private ObjectChecker checker;
        private final Map<String, Object> context = new HashMap<>();

        public JsonTraverse checker(ObjectChecker checker) {
            this.checker = checker;
            return this;
        }

        public void traverse(JsonObject root) {
            visit(root, "$");
        }

        private void visit(JsonElement element, String path) {
            if (element == null) return;
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                ObjectWrapper wrapper = checker == null ? null : checker.checkObject(object);
                if (wrapper != null) wrapper.wrap(object, context, path);
                for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                    visit(e.getValue(), path + "." + e.getKey());
                }
            } else if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    visit(array.get(i), path + "[" + i + "]");
                }
            }
        }
    }
}
