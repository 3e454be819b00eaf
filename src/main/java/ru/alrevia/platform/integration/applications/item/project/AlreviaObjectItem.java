package ru.alrevia.platform.integration.applications.item.project;

import ru.alrevia.platform.integration.applications.ApplicationProjectItem;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * A project item standing for a runtime object.
 */
public interface AlreviaObjectItem extends ApplicationProjectItem {

	AlreviaRuntimeObject getObject();
}
