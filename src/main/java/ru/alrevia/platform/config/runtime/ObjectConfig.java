package ru.alrevia.platform.config.runtime;

/**
 * Names of the configurations that belong to platform objects.
 */
public class ObjectConfig {

    /**
     * The configuration PID of an object: its type, a dot and its id, e.g.
     * "alrevia.security.vault.default".
     */
    public static String getConfigurationPid(String objectId, String objectType) {
        return objectType + "." + objectId;
    }
}
