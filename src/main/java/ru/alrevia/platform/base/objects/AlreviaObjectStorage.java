package ru.alrevia.platform.base.objects;

import java.util.Map;

/**
 * Storage for Alrevia Objects instances
 */
public interface AlreviaObjectStorage {

    /**
     * Object types supported by this storage
     */
    public String[] getObjectTypes();

    /**
     * Stores an object based on properties map values
     */
    public Object store(Map<String, Object> properties);
}
