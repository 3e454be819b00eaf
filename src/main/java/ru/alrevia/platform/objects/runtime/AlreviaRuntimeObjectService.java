/*
 * Looks up runtime objects by origin or full id, groups them into containers, and gives their
 * state, essence and extended data. Listeners hear of objects added, changed and removed.
 * getClusterInfo builds cluster placement from the extended data block of the "cluster" provider.
 */
package ru.alrevia.platform.objects.runtime;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.framework.Filter;

import ru.alrevia.platform.base.objects.AlreviaObject;

/**
 * Runtime view of all Alrevia objects: objects keyed by full id ("id:type"), grouped into
 * containers.
 */
public interface AlreviaRuntimeObjectService {

    /**
     * Id of the extended data provider that holds the cluster groups of an object.
     */
    String CLUSTER_DATA_PROVIDER_ID = "cluster";

    /**
     * Registered through addListener; each callback gets the runtime object the change concerns.
     */
    interface Listener {
        void objectAdded(AlreviaRuntimeObject object);

        void objectModified(AlreviaRuntimeObject object);

        void objectRemoved(AlreviaRuntimeObject object);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    AlreviaRuntimeObject getRuntimeObject(AlreviaObject origin);

    AlreviaRuntimeObject getRuntimeObject(String runtimeObjectId);

    AlreviaRuntimeObjectContainer getContainer(String containerName);

    List<AlreviaRuntimeObject> getObjects();

    List<AlreviaRuntimeObject> findObjects(Filter filter);

    Map<String, Object> getObjectEssence(AlreviaRuntimeObject object);

    List<AlreviaRuntimeObject> getObjectsForContainer(AlreviaRuntimeObjectContainer container);

    List<AlreviaRuntimeObjectContainer> getContainers();

    AlreviaRuntimeObjectContainer getContainerForObject(AlreviaRuntimeObject runtimeObject);

    AlreviaRuntimeObjectContainer getContainerForObject(String runtimeObjectId);

    Map<String, Map<String, Object>> getExtendedObjectInfo(AlreviaRuntimeObject runtimeObject);

    AlreviaRuntimeObject.ALREVIA_RUNTIME_OBJECT_STATE getObjectState(String runtimeObjectId);

    AlreviaRuntimeObject.ALREVIA_RUNTIME_OBJECT_STATE getObjectState(AlreviaRuntimeObject runtimeObject);

    /**
     * Built from the "cluster" extended data ("groups", "objectClusterState"). Null when the
     * object is unknown or no cluster data is provided.
     */
    default AlreviaRuntimeObjectClusterInfo getClusterInfo(String objectFullId) {
        AlreviaRuntimeObject object = getRuntimeObject(objectFullId);
        if (object == null) return null;
        // Extended info maps each provider id to its data block.
        Map<String, Object> data = getExtendedObjectInfo(object).get(CLUSTER_DATA_PROVIDER_ID);
        if (data == null) return null;
        // A state text not among the CLUSTER_STATE values gives a null state, and isLocal then
        // reports true.
        AlreviaRuntimeObjectClusterInfo.CLUSTER_STATE state = AlreviaRuntimeObjectClusterInfo.CLUSTER_STATE.of(data.get("objectClusterState"));
        Object groupData = data.get("groups");
        // Each list element becomes a group named by String.valueOf; a missing or non-list value
        // gives no groups.
        List<AlreviaRuntimeObjectClusterInfo.Group> groups = groupData instanceof List
                ? ((List<?>) groupData).stream().map(g -> (AlreviaRuntimeObjectClusterInfo.Group) () -> String.valueOf(g)).collect(Collectors.toList())
                : Collections.emptyList();
        // The state and groups are fixed when this method runs; later changes to the object are
        // not seen.
        return new AlreviaRuntimeObjectClusterInfo() {
            @Override
            public CLUSTER_STATE getState() {
                return state;
            }

            @Override
            public List<Group> getGroups() {
                return groups;
            }
        };
    }
}
