package ru.alrevia.platform.integration.applications.impl.application;

import ru.alrevia.platform.integration.applications.ApplicationResource;

/**
 * A resource of an application revision; storages extend it with where they keep it.
 */
public class ApplicationResourceImpl implements ApplicationResource {
}
