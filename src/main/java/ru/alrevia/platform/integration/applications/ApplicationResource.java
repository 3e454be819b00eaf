package ru.alrevia.platform.integration.applications;

/**
 * A resource of an application revision's content.
 */
public interface ApplicationResource {
}
