/*
 * A plain result holder: create sets type and object, and properties starts as an empty HashMap
 * that callers fill through the getter.
 */
package ru.alrevia.esb.platform.runtime.base.connecting.generator;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of a generation: the output type, the generated object and its properties.
 */
public class Generated {

    protected String type;
    protected Object object;
    protected Map<String, Object> properties = new HashMap<>();

    public static Generated create(String type, Object object) {
        Generated result = new Generated();
        result.type = type;
        result.object = object;
        return result;
    }

    public String getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }

    /**
     * Returns the field itself, so puts made by the caller change this result.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }
}
