package ru.alrevia.platform.profiles.runtime;

/**
 * Base interface for in-connector instances
 */
public interface InConnector extends Connector {
}
