package ru.alrevia.platform.profiles.routing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Live state of an object: the version, state and last change of its bundle. Only the state
 * "Active" counts as running.
 */
public class ObjectRuntimeInfo {

    public static final String STATE_ACTIVE = "Active";

    private final String version;
    private final Long lastModified;
    private final String location;
    private final String state;

    public ObjectRuntimeInfo(String version, Long lastModified, String location, String state) {
        this.version = version;
        this.lastModified = lastModified;
        this.location = location;
        this.state = state;
    }

    public static ObjectRuntimeInfo of(String version, String state, long lastModified) {
        return new ObjectRuntimeInfo(version, lastModified, null, state);
    }

    public boolean isRunning() {
        return STATE_ACTIVE.equals(state);
    }

    public String getVersion() {
        return version;
    }

    public String getState() {
        return state;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("state", state);
        map.put("running", isRunning());
        if (version != null) map.put("version", version);
        if (lastModified != null) map.put("lastModified", lastModified);
        if (location != null) map.put("location", location);
        return map;
    }
}
