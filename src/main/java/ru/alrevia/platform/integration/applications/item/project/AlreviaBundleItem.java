package ru.alrevia.platform.integration.applications.item.project;

import ru.alrevia.platform.integration.applications.ApplicationProjectItem;

/**
 * A project item that lives in a bundle.
 */
public interface AlreviaBundleItem extends ApplicationProjectItem {

	long getBundleId();

	String getBundleSymbolicName();
}
