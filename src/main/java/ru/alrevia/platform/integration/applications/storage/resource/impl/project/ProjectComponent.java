/*
 * Manages one application's versions as child components under a resource subcontext named after
 * the simple project name. The full name is split on its first '/' into a group and a simple name.
 * The persisted ProjectData keeps the group and a map from version key to creation timestamp, and
 * that map's keys are the child list the base class loads. Version lookups go through
 * childrenCache, while the latest version is picked from the stored timestamps. createVersion and
 * removeVersion delegate to the base class's child creation and removal and translate or log their
 * failures.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl.project;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.integration.applications.ApplicationProjectInfo;
import ru.alrevia.platform.integration.applications.ApplicationStorage;
import ru.alrevia.platform.integration.applications.AlreviaApplicationProject;
import ru.alrevia.platform.integration.applications.AlreviaApplicationProjectVersion;
import ru.alrevia.platform.integration.applications.exceptions.ProjectVersionCausedException;
import ru.alrevia.platform.integration.applications.exceptions.ProjectVersionException;
import ru.alrevia.platform.integration.applications.exceptions.ProjectVersionNotFoundException;
import ru.alrevia.platform.integration.applications.storage.resource.impl.AbstractResourceComponentWithChildren;
import ru.alrevia.platform.integration.applications.storage.resource.impl.ResourceContext;

/**
 * Represents single application in the application storage: a set of all versions of a single application.
 * Operations are provided for creating new and removing versions.
 *
 */

public class ProjectComponent extends
		AbstractResourceComponentWithChildren<ProjectData, ProjectVersionComponent>
		implements AlreviaApplicationProject {

	private static final Logger log = LoggerFactory.getLogger(ProjectComponent.class);

	/* simple name, not the full name */
	protected String projectName;

	protected String group;

	protected ApplicationStorage applicationStorage;

	/*
	 * Returns the simple project name without group part. If there is no group,
	 * returns the full name unchanged
	 */
	protected static String extractProjectName(String projectFullName) {
		// Only the part after the first '/' names the subcontext, so "billing/orders" gives
		// "orders"; a name without '/' is used whole.
		int index = projectFullName.indexOf('/');
		if (index < 0)
			return projectFullName;
		return projectFullName.substring(index + 1);
	}

	public ProjectComponent(ResourceContext parentResourceContext,
			String projectFullName) {
		super(parentResourceContext.subcontext(extractProjectName(projectFullName)));
		setProjectName(projectFullName);
	}

	protected void setProjectName(String projectFullName) {
		int index = projectFullName.indexOf('/');
		// A '/' at index 0 does not count here, so "/orders" stays the whole project name and the
		// group falls back to the default.
		if (index > 0) {
			// For "billing/orders": projectName becomes "orders" and the group becomes "billing".
			projectName = projectFullName.substring(index + 1);
			setGroup(projectFullName.substring(0, index));
		} else {
			projectName = projectFullName;
			setGroup(null);
		}
	}

	protected void setGroup(String group) {
		if (!CommonUtils.isValid(group)) {
			// Empty or missing groups fall back to "alrevia.application".
			this.group = "alrevia.application";
		} else {
			this.group = group;
		}
	}

	@Override
	public void init() {
		super.init();
		// After super.init the stored group replaces the one parsed from the constructor's name.
		group = dataObject.group;
	}

	@Override
	protected Class<ProjectData> getDataObjectClass() {
		return ProjectData.class;
	}

	@Override
	protected String getRootResourceName() {
		return ".project";
	}

	@Override
	protected ProjectData createDataObject() {
		// Built from the name and group parsed in the constructor.
		return new ProjectData(projectName, group);
	}

	@Override
	public String getComponentKey() {
		return projectName;
	}

	@Override
	protected ProjectVersionComponent createChildComponent(String key)
			throws Exception {
		// Each version gets this project's resource context and a back reference, from which it
		// reads the project name and group.
		return new ProjectVersionComponent(resourceContext, this, key);
	}

	@Override
	protected List<String> getChildrenKeyList() {
		if (dataObject.versions == null)
			return Collections.emptyList();
		// Returns a copy, so the list does not change as versions are added or removed later.
		return new ArrayList<>(dataObject.versions.keySet());
	}

	@Override
	protected void addChildKey(String key) {
		// The key's creation time in milliseconds as a string; ProjectData ignores it when the key
		// already exists, so the first timestamp is kept.
		dataObject.addVersion(key,
				"" + Calendar.getInstance().getTimeInMillis());
	}

	@Override
	protected void removeChildKey(String key) {
		dataObject.removeVersion(key);
	}

	@Override
	protected void handleChildLoadException(String key, Exception e) {
		// Only logs; the key stays in dataObject.versions.
		log.error("Error loading version [" + key + "]", e);
	}

	/*
	 * Sets the application storage and returns this component
	 */
	public ProjectComponent storage(ApplicationStorage storage) {
		this.applicationStorage = storage;
		return this;
	}

	@Override
	public String getName() {
		return projectName;
	}

	public String getGroup() {
		return group;
	}

	public ApplicationStorage getStorage() {
		return applicationStorage;
	}

	@Override
	public void save() {
	}

	public void discard() {
	}

	public List<AlreviaApplicationProjectVersion> getVersions() {
		// Snapshot of the loaded versions in childrenCache's iteration order.
		return new ArrayList<>(childrenCache.values());
	}

	public AlreviaApplicationProjectVersion getLatestVersion() {
		// Chosen by timestamp and then looked up in childrenCache, so the result is null when no
		// version is recorded or the newest key has no cached child.
		String latest = dataObject.getLatestVersion();
		if (latest == null)
			return null;
		return getVersion(latest);
	}

	public AlreviaApplicationProjectVersion getVersion(String version) {
		return childrenCache.get(version);
	}

	public AlreviaApplicationProjectVersion createVersion(String version)
			throws ProjectVersionException {
		try {
			return createNewChild(version);
		} catch (Exception e) {
			log.error("Error creating version [" + version + "]", e);
			// ProjectVersionExceptions pass through unchanged; anything else is wrapped with the
			// project and version names, and each failure is logged first.
			if (e instanceof ProjectVersionException) {
				throw (ProjectVersionException) e;
			} else {
				throw new ProjectVersionCausedException(projectName, version,
						e);
			}
		}
	}

	public AlreviaApplicationProjectVersion createVersion(String version,
			String fromVersion) throws ProjectVersionException {
		// The source is checked before anything is created, so a missing source leaves the project
		// unchanged.
		ProjectVersionComponent sourceVersion = childrenCache.get(fromVersion);
		if (sourceVersion == null) {
			throw new ProjectVersionNotFoundException(projectName, fromVersion);
		}
		try {
			ProjectVersionComponent newVersion = createNewChild(version);
			// Copies the source content; updateFromString then re-stamps application, group and
			// version, so the copy carries the new version number.
			newVersion.updateFromString(sourceVersion.getAsJsonString());
			newVersion.getProperties().put("createdOn",
					"" + Calendar.getInstance().getTimeInMillis());
			// Writes the copied content and clears the dirty flag set by updateFromString. Any
			// exception after createNewChild leaves the new child in place.
			newVersion.save();
			return newVersion;
		} catch (Exception e) {
			log.error("Error creating version [" + version + "]", e);
			if (e instanceof ProjectVersionException) {
				throw (ProjectVersionException) e;
			} else {
				throw new ProjectVersionCausedException(projectName, version,
						e);
			}
		}
	}

	public void removeVersion(String version) {
		try {
			// Failures are logged and swallowed, so callers get no signal that removal failed.
			removeChild(version);
		} catch (Exception e) {
			log.error("Error removing version [" + version + "]", e);
		}
	}
	
	public ApplicationProjectInfo getInfo() {
		return null;
	}

}
