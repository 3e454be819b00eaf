/*
 * Rebuilds a factory's JSON definition so that each output the factory reports carries the fields
 * getFields returns for it now, then prints the result with Gson.
 */
package ru.alrevia.platform.base.objects.factory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.JSONUtils;

public class AlreviaFactoryUtils {

    /**
     * Pretty printed, with characters such as < and = left unescaped and null members written out
     * rather than dropped.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create();

    /**
     * The factory's JSON origin with the fields of each output as the factory reports them now
     * (a wrapper adds its extra fields), pretty printed.
     */
    public static String getEffectiveJson(AlreviaFactory factory) {
        String origin = factory.getJsonOrigin();
        // An origin that fails CommonUtils.isValid starts from an empty object.
        JsonObject root = CommonUtils.isValid(origin) ? JSONUtils.getJsonRootObject(origin) : new JsonObject();
        // A missing or non-object outputs member is replaced, so the result always has an outputs
        // object.
        JsonObject outputs = root.has("outputs") && root.get("outputs").isJsonObject() ? root.getAsJsonObject("outputs") : new JsonObject();
        // Outputs present in the origin but not reported by getOutputs are left as they were.
        for (AlreviaFactory.OutputInfo output : factory.getOutputs()) {
            JsonElement current = outputs.get(output.getType());
            // Keeps the output's other members, such as generator and template, and replaces only
            // its fields.
            JsonObject outputJson = current != null && current.isJsonObject() ? current.getAsJsonObject() : new JsonObject();
            JsonObject fields = new JsonObject();
            // Fields are rebuilt from getFields, so a field found in the origin but no longer
            // reported is dropped, and for a duplicate name the last definition wins.
            for (AlreviaFactory.FieldInfo field : factory.getFields(output.getType())) {
                fields.add(field.getName(), field.getJsonOrigin());
            }
            outputJson.add("fields", fields);
            outputs.add(output.getType(), outputJson);
        }
        root.add("outputs", outputs);
        return PRETTY.toJson(root);
    }
}
