/*
 * Describes a deployed container by its id, name, state, location and version, together with the
 * objects it holds. Its links to other containers run both ways: parents and children,
 * dependencies and dependents, and related containers in and out.
 */
package ru.alrevia.platform.objects.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Version;

/**
 * A unit that holds runtime objects and is deployed as one piece (a bundle).
 */
public interface AlreviaRuntimeObjectContainer {

    /**
     * Names match Karaf's BundleState constants, so a bundle state maps by name.
     */
    enum ALREVIA_RUNTIME_OBJECT_CONTAINER_STATE {
        /**
         * Matching names let a bundle state be turned into this enum with valueOf.
         */
        Installed, Resolved, Unknown, GracePeriod, Waiting, Starting, Active, Stopping, Failure
    }

    String TYPE_BUNDLE = "bundle";

    interface SEARCH {
        /**
         * Kept in insertion order and read-only, so listings show id, type, name, state in this
         * order.
         */
        Map<String, String> STANDARD_ATTRIBUTES = Collections.unmodifiableMap(new LinkedHashMap<String, String>() {{
            put("id", "Container id");
            put("type", "Container type");
            put("name", "Container name");
            put("state", "Container state");
        }});
    }

    String getId();

    String getName();

    /**
     * Containers are bundles.
     */
    default String getType() {
        // Every container reports "bundle" unless an implementation overrides this.
        return TYPE_BUNDLE;
    }

    ALREVIA_RUNTIME_OBJECT_CONTAINER_STATE getState();

    String getUrl();

    String getVersion();

    /**
     * Same version as getVersion, as an OSGi Version object, which can be compared.
     */
    Version getVersionStrict();

    List<AlreviaRuntimeObject> getObjects();

    List<AlreviaRuntimeObjectContainer> getParentContainers();

    List<AlreviaRuntimeObjectContainer> getChildContainers();

    List<AlreviaRuntimeObjectContainer> getDependencies();

    List<AlreviaRuntimeObjectContainer> getDependent();

    List<AlreviaRuntimeObjectContainer> getRelatedContainers();

    List<AlreviaRuntimeObjectContainer> getIncomingRelatedContainers();
}
