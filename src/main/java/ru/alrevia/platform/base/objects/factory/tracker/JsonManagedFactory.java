/*
 * Builds an AlreviaFactory from a JSON tree. The constructor splits the tree into the header
 * object and one JsonOutput per entry of outputs, and each JsonOutput wraps its field definitions
 * as JsonField or JsonRefField. Header getters read the JSON through str and bool on every call,
 * so nothing is cached except the outputs map. generate picks an output, checks abstractness,
 * scope and generator, resolves each field's value from the parameters or the field default, then
 * fills the output's template.
 */
package ru.alrevia.platform.base.objects.factory.tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ru.alrevia.esb.platform.runtime.base.connecting.generator.Generated;
import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.base.objects.factory.AlreviaFactoryException;
import ru.alrevia.platform.base.objects.factory.AlreviaFactoryUtils;
import ru.alrevia.platform.base.support.JSONUtils;

/**
 * A factory read from its final JSON definition:
 * <pre>
 * {"factory": {"id", "type", "shortName", "displayName", "description", "category", "label",
 *              "parent", "abstract", "internal", "deprecated", "requirements": [], "typeInfo": {}},
 *  "outputs": {"&lt;outputType&gt;": {"generator": "template", "default": true, "scopes": ["public"],
 *              "template": "... ${field} ...",
 *              "fields": {"&lt;name&gt;": {"type", "displayName", "description", "required",
 *                         "immutable", "defaultValue", "condition", "ref", "backRef",
 *                         "refByValueOnly", "refField"}}}}}
 * </pre>
 * The "template" generator puts each field's value (or its default) in place of ${name}.
 */
public class JsonManagedFactory implements AlreviaFactory {

    /**
     * The only generator name generate accepts; it is also reported when an output names no
     * generator.
     */
    public static final String GENERATOR_TEMPLATE = "template";

    /**
     * Matches ${name}; group 1 is everything up to the first closing brace, so ${a.b} looks up key
     * a.b, and ${} is not matched at all.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

    protected final JsonObject json;
    protected final JsonObject factory;
    /**
     * LinkedHashMap keeps outputs in the order the JSON object yields them, and both getOutputs
     * and the fallback in getDefaultOutput depend on that order.
     */
    protected final Map<String, JsonOutput> outputs = new java.util.LinkedHashMap<>();

    public JsonManagedFactory(JsonObject json) {
        this.json = json;
        // When the factory member is absent this is null, and str and bool then return null and
        // false for every header value.
        this.factory = json.getAsJsonObject("factory");
        JsonObject outs = json.has("outputs") ? json.getAsJsonObject("outputs") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : outs.entrySet()) {
            // Each output value must be a JSON object; getAsJsonObject throws for anything else.
            outputs.put(e.getKey(), new JsonOutput(e.getKey(), e.getValue().getAsJsonObject()));
        }
    }

    /**
     * A null object, a missing member or a JSON null all give null; other values go through
     * getAsString, so the number 5 yields "5".
     */
    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * Missing or null members read as false, so every flag defaults to off.
     */
    static boolean bool(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /**
     * One output's JSON, with its field wrappers built once in the constructor and kept in JSON
     * order.
     */
    protected static class JsonOutput implements OutputInfo {
        final String type;
        final JsonObject json;
        final List<FieldInfo> fields = new ArrayList<>();

        JsonOutput(String type, JsonObject json) {
            this.type = type;
            this.json = json;
            JsonObject f = json.has("fields") ? json.getAsJsonObject("fields") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : f.entrySet()) {
                // The field definition is copied before its map key is added as name, so the
                // factory's own JSON, and hence getJsonOrigin, stays without name entries.
                JsonObject field = e.getValue().getAsJsonObject().deepCopy();
                field.addProperty("name", e.getKey());
                // The ref flag alone picks the class; when ref is true the field is also a
                // RefFieldInfo.
                fields.add(bool(field, "ref") ? new JsonRefField(field) : new JsonField(field));
            }
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getGenerator() {
            // Read on every call; a missing or null generator member reports the template
            // generator.
            String g = str(json, "generator");
            return g == null ? GENERATOR_TEMPLATE : g;
        }

        @Override
        public Collection<String> getScopes() {
            // A fresh list is built on every call. Without a scopes array the output has only the
            // public scope, while an empty array gives no scopes, so generate then rejects every
            // scope.
            List<String> scopes = new ArrayList<>();
            if (json.has("scopes")) {
                json.getAsJsonArray("scopes").forEach(s -> scopes.add(s.getAsString()));
            } else {
                scopes.add(SCOPE.PUBLIC.label);
            }
            return scopes;
        }
    }

    protected static class JsonField implements FieldInfo {
        final JsonObject json;

        JsonField(JsonObject json) {
            this.json = json;
        }

        @Override
        public String getName() {
            return str(json, "name");
        }

        @Override
        public String getType() {
            String t = str(json, "type");
            // Fields with no type report string.
            return t == null ? "string" : t;
        }

        @Override
        public String getDisplayName() {
            return str(json, "displayName");
        }

        @Override
        public String getDescription() {
            return str(json, "description");
        }

        @Override
        public boolean isImmutable() {
            return bool(json, "immutable");
        }

        @Override
        public boolean isRequired() {
            return bool(json, "required");
        }

        @Override
        public Object getDefaultValue() {
            JsonElement e = json.get("defaultValue");
            if (e == null || e.isJsonNull()) {
                return null;
            }
            // The raw value is wrapped under key v so that JSONUtils.element2map, which is given
            // an object, converts a primitive, array or object default alike; the converted value
            // under v is returned.
            JsonObject holder = new JsonObject();
            holder.add("v", e);
            return JSONUtils.element2map(holder).get("v");
        }

        @Override
        public boolean isConditional() {
            // A field is conditional exactly when a non-null condition string is present.
            return str(json, "condition") != null;
        }

        @Override
        public String getCondition() {
            return str(json, "condition");
        }

        @Override
        public boolean isRef() {
            return bool(json, "ref");
        }

        @Override
        public JsonObject getJsonOrigin() {
            // Returns the stored copy with name included, so changes made through it show in later
            // getter calls.
            return json;
        }
    }

    protected static class JsonRefField extends JsonField implements RefFieldInfo {
        JsonRefField(JsonObject json) {
            super(json);
        }

        @Override
        public boolean isBackRef() {
            return bool(json, "backRef");
        }

        @Override
        public boolean isRefByValueOnly() {
            return bool(json, "refByValueOnly");
        }

        @Override
        public String getRefField() {
            return str(json, "refField");
        }
    }

    @Override
    public String getId() {
        return str(factory, "id");
    }

    @Override
    public String getType() {
        return str(factory, "type");
    }

    @Override
    public String getShortName() {
        return str(factory, "shortName");
    }

    @Override
    public String getDisplayName() {
        return str(factory, "displayName");
    }

    @Override
    public String getDescription() {
        return str(factory, "description");
    }

    @Override
    public String getCategory() {
        return str(factory, "category");
    }

    @Override
    public String getLabel() {
        return str(factory, "label");
    }

    @Override
    public List<OutputInfo> getOutputs() {
        // A new list on every call, so adding or removing elements leaves the factory untouched.
        return new ArrayList<>(outputs.values());
    }

    @Override
    public OutputInfo getDefaultOutput() {
        // The first output flagged default true wins, in JSON order. Without such a flag the first
        // output is used, and with no outputs the result is null.
        for (JsonOutput o : outputs.values()) {
            if (bool(o.json, "default")) {
                return o;
            }
        }
        return outputs.isEmpty() ? null : outputs.values().iterator().next();
    }

    @Override
    public OutputInfo getOutputByType(String outputType) {
        return outputs.get(outputType);
    }

    @Override
    public List<FieldInfo> getFields(String outputType) {
        JsonOutput o = outputs.get(outputType);
        // An unknown type gives an empty list rather than an exception; the returned list is
        // read-only.
        return o == null ? Collections.emptyList() : Collections.unmodifiableList(o.fields);
    }

    @Override
    public Generated generate(String outputType, String scope, Map<String, Object> parameters) throws AlreviaFactoryException {
        // Checks run in this order: abstract factory, missing output, scope, generator, then field
        // values. The first failure throws.
        if (isAbstract()) {
            throw new AlreviaFactoryException("Factory [" + getId() + "] is abstract");
        }
        // A null outputType selects the default output; the cast holds because every value in
        // outputs is a JsonOutput.
        JsonOutput output = (JsonOutput) (outputType == null ? getDefaultOutput() : getOutputByType(outputType));
        if (output == null) {
            throw new AlreviaFactoryException("Factory [" + getId() + "] has no output [" + outputType + "]");
        }
        // A null scope counts as public, so an output whose scopes leave out public rejects calls
        // that give no scope.
        String effectiveScope = scope == null ? SCOPE.PUBLIC.label : scope;
        if (!output.getScopes().contains(effectiveScope)) {
            throw new AlreviaFactoryException("Output [" + output.getType() + "] of factory [" + getId() + "] has no scope [" + effectiveScope + "]");
        }
        if (!GENERATOR_TEMPLATE.equals(output.getGenerator())) {
            throw new AlreviaFactoryException("Unknown generator [" + output.getGenerator() + "] of factory [" + getId() + "]");
        }
        // A parameter that is absent or mapped to null falls back to the field default, and a
        // required field fails only when both are null. Example: with parameters {host: null} and
        // default localhost, host resolves to localhost.
        Map<String, Object> values = new HashMap<>();
        for (FieldInfo field : output.fields) {
            Object value = parameters == null ? null : parameters.get(field.getName());
            if (value == null) {
                value = field.getDefaultValue();
            }
            if (value == null && field.isRequired()) {
                throw new AlreviaFactoryException("Required field [" + field.getName() + "] of factory [" + getId() + "] has no value");
            }
            values.put(field.getName(), value);
        }
        String template = str(output.json, "template");
        Matcher m = PLACEHOLDER.matcher(template == null ? "" : template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = values.get(m.group(1));
            // quoteReplacement keeps $ and \ in values literal instead of treating them as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        m.appendTail(sb);
        // The result carries the output type and the filled text, and its properties record the
        // factory id and the scope actually used.
        Generated result = Generated.create(output.getType(), sb.toString());
        result.getProperties().put("factoryId", getId());
        result.getProperties().put("scope", effectiveScope);
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getTypeInfo() {
        JsonElement ti = factory.get("typeInfo");
        // An absent or non-object typeInfo gives a new empty map.
        return ti == null || !ti.isJsonObject() ? new HashMap<>() : JSONUtils.element2map(ti);
    }

    @Override
    public String getJsonConfiguration() {
        // Rebuilt from the origin with the current field definitions on every call.
        return AlreviaFactoryUtils.getEffectiveJson(this);
    }

    @Override
    public String getJsonOrigin() {
        // Serialized on every call from the JSON passed to the constructor, without the name
        // entries added to the field copies.
        return json.toString();
    }

    @Override
    public String getParent() {
        return str(factory, "parent");
    }

    @Override
    public boolean isAbstract() {
        // Read on every call; generate refuses to run while this is true.
        return bool(factory, "abstract");
    }

    @Override
    public boolean isInternal() {
        return bool(factory, "internal");
    }

    @Override
    public boolean isDeprecated() {
        return bool(factory, "deprecated");
    }
}
