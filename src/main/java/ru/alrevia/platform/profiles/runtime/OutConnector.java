package ru.alrevia.platform.profiles.runtime;

/**
 * Base interface for out-connector instances
 */
public interface OutConnector extends Connector {

}
