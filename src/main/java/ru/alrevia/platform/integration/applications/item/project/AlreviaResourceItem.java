package ru.alrevia.platform.integration.applications.item.project;

import ru.alrevia.platform.integration.applications.ApplicationProjectItem;

/**
 * A project item standing for a resource of the resource store; its id is the resource URL.
 */
public interface AlreviaResourceItem extends ApplicationProjectItem {
}
