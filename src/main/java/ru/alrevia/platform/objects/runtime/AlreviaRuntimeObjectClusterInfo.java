package ru.alrevia.platform.objects.runtime;

import java.util.List;

/**
 * Where an object is deployed: on this node only, or through cluster groups.
 */
public interface AlreviaRuntimeObjectClusterInfo {

    enum CLUSTER_STATE {
        LOCAL("local"), CLUSTERED("clustered"), NON_CLUSTERED("non-clustered");

        private final String value;

        CLUSTER_STATE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Unknown values give null.
         */
        public static CLUSTER_STATE of(Object value) {
            for (CLUSTER_STATE state : values()) {
                if (state.value.equals(value)) return state;
            }
            return null;
        }
    }

    interface Group {
        /**
         * The group name as the cluster reports it.
         */
        String getGroupString();
    }

    CLUSTER_STATE getState();

    /**
     * Only an object whose bundle the cluster holds is deployed through the cluster.
     */
    default boolean isLocal() {
        return !CLUSTER_STATE.CLUSTERED.equals(getState());
    }

    List<Group> getGroups();
}
