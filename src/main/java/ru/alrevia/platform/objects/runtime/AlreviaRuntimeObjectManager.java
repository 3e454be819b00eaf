package ru.alrevia.platform.objects.runtime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lifecycle operations on runtime objects, by object full id ("id:type"), on this node or on the
 * given cluster groups. A plain call answers REQUEST when other objects would be affected;
 * the forced variant applies the operation to them too, the soft variant skips them.
 */
public interface AlreviaRuntimeObjectManager {

    enum ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT {
        DONE, REQUEST, BLOCKED, FAILED
    }

    enum ALREVIA_RUNTIME_OBJECT_OPERATION {
        START, STOP, UNINSTALL
    }

    /**
     * Affected objects are keyed by full id, in the order they were found.
     */
    class OperationResult {
        protected final ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT result;
        protected final Map<String, ALREVIA_RUNTIME_OBJECT_OPERATION> affected;
        protected final String message;

        public OperationResult(ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT result, Map<String, ALREVIA_RUNTIME_OBJECT_OPERATION> affected, String message) {
            this.result = result;
            this.affected = affected == null ? new LinkedHashMap<>() : affected;
            this.message = message;
        }

        public ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT getResult() {
            return result;
        }

        public Map<String, ALREVIA_RUNTIME_OBJECT_OPERATION> getAffected() {
            return affected;
        }

        public String getMessage() {
            return message;
        }
    }

    OperationResult start(String objectFullId, List<String> clusterGroups);

    OperationResult startForced(String objectFullId, List<String> clusterGroups);

    OperationResult startSoft(String objectFullId, List<String> clusterGroups);

    OperationResult stop(String objectFullId, List<String> clusterGroups);

    OperationResult stopForced(String objectFullId, List<String> clusterGroups);

    OperationResult stopSoft(String objectFullId, List<String> clusterGroups);

    OperationResult uninstall(String objectFullId, List<String> clusterGroups);

    OperationResult uninstallForced(String objectFullId, List<String> clusterGroups);

    OperationResult uninstallSoft(String objectFullId, List<String> clusterGroups);

    /**
     * The one-argument forms act on this node.
     */
    default OperationResult start(String objectFullId) {
        return start(objectFullId, null);
    }

    default OperationResult startForced(String objectFullId) {
        return startForced(objectFullId, null);
    }

    default OperationResult startSoft(String objectFullId) {
        return startSoft(objectFullId, null);
    }

    default OperationResult stop(String objectFullId) {
        return stop(objectFullId, null);
    }

    default OperationResult stopForced(String objectFullId) {
        return stopForced(objectFullId, null);
    }

    default OperationResult stopSoft(String objectFullId) {
        return stopSoft(objectFullId, null);
    }

    default OperationResult uninstall(String objectFullId) {
        return uninstall(objectFullId, null);
    }

    default OperationResult uninstallForced(String objectFullId) {
        return uninstallForced(objectFullId, null);
    }

    default OperationResult uninstallSoft(String objectFullId) {
        return uninstallSoft(objectFullId, null);
    }
}
