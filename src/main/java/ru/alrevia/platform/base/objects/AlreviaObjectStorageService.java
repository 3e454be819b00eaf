package ru.alrevia.platform.base.objects;

/**
 * Storage for Alrevia Objects
 */
public interface AlreviaObjectStorageService {

    /**
     * AlreviaObjectStorage which supports the provided type
     */
    public AlreviaObjectStorage getObjectStorage(String type);
}
