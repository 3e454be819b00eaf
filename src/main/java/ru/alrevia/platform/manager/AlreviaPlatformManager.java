package ru.alrevia.platform.manager;

/**
 * Marker service type, registered by AlreviaPlatformManagerImpl and injected into shell commands.
 */
public interface AlreviaPlatformManager {

}
