/*
 * Interface for a project version whose item list is changed through add, ignore and remove calls
 * and persisted with save; build turns the items into an application archive, and once
 * isBuildAvailable is true, getBuildInfo and getBuildUrl give its descriptor and location, which
 * ApplicationManagerImpl uses to export it.
 */
package ru.alrevia.platform.integration.applications;

import java.net.URL;
import java.util.List;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;
import ru.alrevia.platform.integration.applications.exceptions.ItemException;
import ru.alrevia.platform.integration.applications.exceptions.ProjectVersionException;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * One version of a project: its items, and the application built from them.
 */
public interface AlreviaApplicationProjectVersion {

	public static enum VERSION_STATUS {
		NEW,
		BUILT
	}

	String getVersionNumber();

	AlreviaApplicationProject getApplication();

	List<ApplicationProjectItem> getItems();

	ApplicationProjectItem addObject(AlreviaRuntimeObject runtimeObject);

	ApplicationProjectItem addResource(AlreviaResource alreviaResource);

	/**
	 * Refusals come as ItemException, which carries the application name, the version number and
	 * the item id.
	 */
	void addItem(ApplicationProjectItem item) throws ItemException;

	void ignoreItem(ApplicationProjectItem item) throws ItemException;

	void removeItem(ApplicationProjectItem item) throws ItemException;

	void save();

	/**
	 * A version can be built while none of its items is marked deleted.
	 */
	default boolean isConsistent() {
		// A version with no items counts as consistent, since noneMatch is true on an empty
		// stream.
		return getItems().stream().noneMatch(ApplicationProjectItem::isDeleted);
	}

	/**
	 * exportToRepository throws ProjectVersionBuildNotAvailable for a version whose
	 * isBuildAvailable is false, so a build must succeed before an export.
	 */
	URL build() throws ProjectVersionException;

	boolean isBuildAvailable();

	ApplicationDescriptor getBuildInfo();

	URL getBuildUrl();
}
