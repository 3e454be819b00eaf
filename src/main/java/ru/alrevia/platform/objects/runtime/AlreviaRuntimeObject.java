/*
 * Adds to an object what is known only while it runs: the container holding it, the objects
 * sharing that container, and relations resolved to runtime objects in both directions. It also
 * gives the resources it declares and the attributes of its capability declaration. The nested
 * SEARCH table names the attributes the "runtime" search provider returns.
 */
package ru.alrevia.platform.objects.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.alrevia.platform.base.objects.AlreviaObject;

/**
 * An AlreviaObject as it runs: with its container, resolved relations, resources and the
 * attributes of its capability declaration.
 */
public interface AlreviaRuntimeObject extends AlreviaObject {

    /**
     * UNKNOWN covers objects whose state cannot be told as active or inactive.
     */
    enum ALREVIA_RUNTIME_OBJECT_STATE {
        ACTIVE, INACTIVE, UNKNOWN
    }

    /**
     * A LinkedHashMap inside an unmodifiable wrapper, so the attributes are listed in the order
     * put here and callers cannot change the table.
     */
    interface SEARCH {
        /**
         * Attribute name to its description, as the "runtime" search provider returns them.
         */
        Map<String, String> STANDARD_ATTRIBUTES = Collections.unmodifiableMap(new LinkedHashMap<String, String>() {{
            put("id", "Object id");
            put("type", "Object type");
            put("label", "Object label");
            put("displayName", "Display name");
            put("factory", "Factory id");
            put("scope", "Object scope");
            // Each resource is written as its url and scope joined by ";".
            put("resources", "Resources as url;SCOPE");
            // Each relation is written as the other object's id, the relation type, then name and
            // group joined by ":".
            put("relationsIn", "Incoming relations as id;TYPE;name:group");
            put("relationsOut", "Outgoing relations as id;TYPE;name:group");
        }});
    }

    boolean isColocatedWith(AlreviaRuntimeObject object);

    List<AlreviaRuntimeRelation> getRelations(OBJECT_RELATION relationType);

    List<AlreviaRuntimeRelation> getSubordRelations();

    List<AlreviaRuntimeRelation> getIncomingRelations(OBJECT_RELATION relationType);

    List<AlreviaRuntimeRelation> getIncomingSubordRelations();

    List<AlreviaRuntimeRelation> getDependsOn();

    List<AlreviaRuntimeRelation> getDependents();

    AlreviaRuntimeObjectContainer getContainer();

    List<AlreviaRuntimeObject> getColocatedObjects();

    List<AlreviaRuntimeObjectResource> getResources();

    Map<String, Object> getAllAttributes();

    boolean hasAttribute(String name);

    Object getAttribute(String name);

    /**
     * defaultValue is what the caller gets back when no value comes back for the name.
     */
    Object getAttributeOrDefault(String name, Object defaultValue);
}
