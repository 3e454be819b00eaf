package ru.alrevia.platform.integration.applications;

import java.util.Collection;

/**
 * An item of a project version: an object, config, bundle or resource the version includes, and
 * the flags its listing shows.
 */
public interface ApplicationProjectItem {

	String getId();

	AlreviaApplication.ITEM_TYPE getType();

	AlreviaApplication.ITEM_SCOPE getScope();

	boolean isRequired();

	boolean isIgnored();

	boolean isDeleted();

	boolean isGhost();

	Collection<ApplicationProjectItem> getRequiredBy();
}
