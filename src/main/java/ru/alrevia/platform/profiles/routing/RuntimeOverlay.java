/*
 * Overlays live object state onto routing links and nodes that have already been turned into maps.
 * Callers pass link maps plus a map from object id to ObjectRuntimeInfo. Each link is checked
 * through its resolvedTarget and resolvedConnector ids, and a link that touches a non-running
 * object is copied with a raised status, extra messages and a notRunning list. nodesWithRuntime
 * copies nodes the same way and attaches their info under runtime. With a null or empty info map
 * both entry points return the input list itself, so callers cannot count on getting a new list.
 */
package ru.alrevia.platform.profiles.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Подмешивает к статическому результату разрешения ссылки отметку
 * «цель не в рабочем состоянии» — без повторного разрешения.
 *
 * <p>Реализовано как наложение, а не модификация {@link RoutingLink} —
 * статический результат остаётся неизменным, без сведений о рабочем
 * состоянии объектов список возвращается как есть.
 */
public final class RuntimeOverlay {
    /**
     * Key under which a changed link keeps the status it had before the overlay.
     */
    public static final String STATIC_STATUS = "staticStatus";
    public static final String NOT_RUNNING = "notRunning";

    private RuntimeOverlay() {
    }

    /**
     * Maps every link through the single-link apply. Links that need no change come back as the
     * same map instance, and the others come back as copies.
     */
    public static List<Map<String, Object>> apply(List<Map<String, Object>> links, Map<String, ObjectRuntimeInfo> runtimeInfo) {
        if (runtimeInfo == null || runtimeInfo.isEmpty()) {
            return links;
        }
        return links.stream().map(link -> apply(link, runtimeInfo)).collect(Collectors.toList());
    }

    static Map<String, Object> apply(Map<String, Object> link, Map<String, ObjectRuntimeInfo> runtimeInfo) {
        List<String> notRunning = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        check(link.get("resolvedTarget"), runtimeInfo, notRunning, messages, "target");
        check(link.get("resolvedConnector"), runtimeInfo, notRunning, messages, "output connector");
        // If nothing is found not running, the original map is returned untouched, without
        // staticStatus or notRunning keys.
        if (notRunning.isEmpty()) {
            return link;
        }
        Map<String, Object> result = new LinkedHashMap<>(link);
        Object status = link.get("status");
        result.put(STATIC_STATUS, status);
        // ERROR is never lowered, and any other status becomes WARNING. Example: a link with a
        // non-ERROR status S whose target "a" has info reporting not running with state Resolved
        // ends up with status WARNING, staticStatus S, the message "target 'a' is not running
        // (Resolved)" and notRunning ["a"].
        if (!RoutingLink.Status.ERROR.name().equals(status)) {
            result.put("status", RoutingLink.Status.WARNING.name());
        }
        // Existing messages come first and the runtime messages are appended. A fresh list is
        // built, so the list in the source link is not modified.
        List<String> allMessages = new ArrayList<>();
        Object existing = link.get("messages");
        if (existing instanceof List) {
            allMessages.addAll((List<String>) existing);
        }
        allMessages.addAll(messages);
        result.put("messages", allMessages);
        result.put(NOT_RUNNING, notRunning);
        return result;
    }

    private static void check(Object objectId, Map<String, ObjectRuntimeInfo> runtimeInfo,
                              List<String> notRunning, List<String> messages, String role) {
        // Ids that are absent or not strings are skipped, as are ids with no runtime info, so an
        // object the reader knows nothing about never downgrades a link.
        if (!(objectId instanceof String)) {
            return;
        }
        ObjectRuntimeInfo info = runtimeInfo.get(objectId);
        if (info == null || info.isRunning()) {
            return;
        }
        notRunning.add((String) objectId);
        messages.add(role + " '" + objectId + "' is not running (" + info.getState() + ")");
    }

    /**
     * Добавляет к узлам, для которых есть сведения о рабочем состоянии, ключ
     * {@code runtime}; такие узлы копируются, исходные карты не меняются.
     */
    public static List<Map<String, Object>> nodesWithRuntime(List<Map<String, Object>> nodes, Map<String, ObjectRuntimeInfo> runtimeInfo) {
        if (runtimeInfo == null || runtimeInfo.isEmpty()) {
            return nodes;
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> node : nodes) {
            ObjectRuntimeInfo info = runtimeInfo.get(node.get("id"));
            if (info == null) {
                result.add(node);
                continue;
            }
            Map<String, Object> copy = new LinkedHashMap<>(node);
            copy.put("runtime", info.toMap());
            result.add(copy);
        }
        return Collections.unmodifiableList(result);
    }
}
