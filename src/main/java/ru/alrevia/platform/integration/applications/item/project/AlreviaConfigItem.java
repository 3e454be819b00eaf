package ru.alrevia.platform.integration.applications.item.project;

/**
 * A project item standing for a configuration object.
 */
public interface AlreviaConfigItem extends AlreviaObjectItem {
}
