/*
 * Flattens a factory into a map of its attributes, which can then be matched against an OSGi
 * filter or read by key.
 */
package ru.alrevia.platform.core.producer.api;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;

public class AlreviaProducerUtils {

    /**
     * The main attributes of a factory and its type info (under "typeInfo."), each key with the
     * given prefix.
     */
    public static Map<String, Object> getFactoryEssence(AlreviaFactory factory, String prefix) {
        // A null prefix acts like an empty one and gives bare keys such as id and type.
        String p = prefix == null ? "" : prefix;
        // Insertion order puts the main attributes first and the typeInfo entries after them.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(p + "id", factory.getId());
        result.put(p + "type", factory.getType());
        result.put(p + "shortName", factory.getShortName());
        result.put(p + "displayName", factory.getDisplayName());
        result.put(p + "category", factory.getCategory());
        result.put(p + "label", factory.getLabel());
        result.put(p + "parent", factory.getParent());
        result.put(p + "abstract", factory.isAbstract());
        result.put(p + "internal", factory.isInternal());
        result.put(p + "deprecated", factory.isDeprecated());
        Map<String, Object> typeInfo = factory.getTypeInfo();
        if (typeInfo != null) {
            // Each typeInfo key is nested under typeInfo., so with prefix f. the key version
            // becomes f.typeInfo.version and cannot overwrite a main attribute.
            for (Map.Entry<String, Object> e : typeInfo.entrySet()) {
                result.put(p + "typeInfo." + e.getKey(), e.getValue());
            }
        }
        return result;
    }
}
