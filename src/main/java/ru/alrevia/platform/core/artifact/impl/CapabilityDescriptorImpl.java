/*
 * Holds a capability's namespace, a directive map and a map of attributes, where each attribute
 * keeps its raw string, a type name and a typed value. The namespace is set through namespace(),
 * which the one-argument constructor also calls. Attributes are read back either as a
 * name-to-typed-value map or as one semicolon-joined string.
 */
package ru.alrevia.platform.core.artifact.impl;

import java.util.HashMap;
import java.util.Map;

import org.osgi.resource.Resource;

import ru.alrevia.platform.base.support.osgi.bundle.CapabilityDescriptor;

@Deprecated(forRemoval = true, since = "1.8.2")
public class CapabilityDescriptorImpl implements CapabilityDescriptor {

    /**
     * Per-attribute record; in both constructors shown the typed value is the same string object
     * as the raw value.
     */
    private static class AttributeDescriptor {
        String type;
        String value;
        Object typedValue;
        public AttributeDescriptor(String value) {
            // The "String" default is exactly the type that getAttributesAsString leaves out of
            // its output.
            this(value, "String");
        }
        public AttributeDescriptor(String value, String type) {
            this.type = type;
            this.value = value;
            typedValue = value;
        }
    }

    protected String namespace;
    protected Map<String, String> directives = new HashMap<>();
    protected Map<String, AttributeDescriptor> attributes = new HashMap<>();

    public CapabilityDescriptorImpl() {
    }

    public CapabilityDescriptorImpl(String namespace) {
        this();
        namespace(namespace);
    }

    /**
     * Builds "name[:type]=value" entries joined by ";", e.g. a String attribute a=1 and a Long
     * attribute b=2 give "a=1;b:Long=2". An empty map gives "", and entry order follows HashMap
     * iteration, so it is not fixed.
     */
    public String getAttributesAsString() {
        String result = "";
        for (Map.Entry<String, AttributeDescriptor> entry : attributes.entrySet()) {
            // The separator goes only between entries, never before the first.
            if (!result.isEmpty()) {
                result = result + ";";
            }
            result = result + entry.getKey();
            // the type is written only when it differs from the default "String"
            if (!"String".equals(entry.getValue().type))
                result = result + ":" + entry.getValue().type;
            result = result + "=" + entry.getValue().value;
        }
        return result;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public Map<String, String> getDirectives() {
        // Returns the live map, so a caller's changes alter this descriptor's directives.
        return directives;
    }

    @Override
    public Map<String, Object> getAttributes() {
        // A new map is built on each call, so editing the result leaves the stored attributes
        // unchanged.
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, AttributeDescriptor> entry : attributes.entrySet()) {
            result.put(entry.getKey(), entry.getValue().typedValue);
        }
        return result;
    }

    @Override
    public Map<String, Object> getRawAttributes() {
        return null;
    }

    @Override
    public Resource getResource() {
        return null;
    }

    @Override
    public CapabilityDescriptor namespace(String namespace) {
        this.namespace = namespace;        
        return this;
    }

    @Override
    public CapabilityDescriptor attributes(Map<String, Object> attributes) {
        return null;
    }

    @Override
    public CapabilityDescriptor attribute(String name, Object value) {
        return null;
    }

    @Override
    public CapabilityDescriptor attribute(String name, Object value, String type) {
        return null;
    }
    
    
}
