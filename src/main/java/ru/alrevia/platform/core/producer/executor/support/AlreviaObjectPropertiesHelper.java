package ru.alrevia.platform.core.producer.executor.support;

import java.util.HashMap;
import java.util.Map;

public class AlreviaObjectPropertiesHelper {

    /**
     * Properties of both maps; where both hold a map under one key the two are merged the same
     * way, otherwise the value of the first map wins.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> merge(Map<String, Object> first, Map<String, Object> second) {
        Map<String, Object> result = first == null ? new HashMap<>() : new HashMap<>(first);
        if (second == null) {
            return result;
        }
        for (Map.Entry<String, Object> e : second.entrySet()) {
            Object mine = result.get(e.getKey());
            if (mine instanceof Map && e.getValue() instanceof Map) {
                result.put(e.getKey(), merge((Map<String, Object>) mine, (Map<String, Object>) e.getValue()));
            } else if (!result.containsKey(e.getKey())) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }
}
