/*
 * Represents one imported application, whose versions are its children. Its saved state is an
 * ApplicationData whose versions list holds the child keys, and getChildrenKeyList, addChildKey
 * and removeChildKey read and change that list. Loaded versions are kept in childrenCache by
 * version number, and hasVersion, getVersion and getVersions look only there. createVersion
 * registers a new version, and removeVersion refuses while any revision of it is installed.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl.application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.integration.applications.AlreviaApplication;
import ru.alrevia.platform.integration.applications.AlreviaApplicationRevision;
import ru.alrevia.platform.integration.applications.AlreviaApplicationVersion;
import ru.alrevia.platform.integration.applications.ApplicationStorage;
import ru.alrevia.platform.integration.applications.exceptions.ApplicationVersionHasInstalledException;
import ru.alrevia.platform.integration.applications.storage.resource.impl.AbstractResourceComponentWithChildren;
import ru.alrevia.platform.integration.applications.storage.resource.impl.ResourceContext;

/**
 * An imported application in the storage: a subcontext named by the application with root
 * resource ".application", and one child per imported version.
 */
public class ApplicationComponent extends AbstractResourceComponentWithChildren<ApplicationData, ApplicationVersionComponent>
		implements AlreviaApplication {

	private static final Logger LOG = LoggerFactory.getLogger(ApplicationComponent.class);

	protected String applicationName;
	protected ApplicationStorage applicationStorage;

	public ApplicationComponent(ResourceContext parentResourceContext, String applicationName) {
		// Each application gets its own subcontext; for example, parent "local:apps" and name
		// "billing" give "local:apps/billing".
		super(parentResourceContext.subcontext(applicationName));
		this.applicationName = applicationName;
	}

	@Override
	protected Class<ApplicationData> getDataObjectClass() {
		return ApplicationData.class;
	}

	@Override
	protected String getRootResourceName() {
		return ".application";
	}

	@Override
	protected ApplicationData createDataObject() {
		return new ApplicationData(applicationName);
	}

	@Override
	public String getComponentKey() {
		return applicationName;
	}

	@Override
	protected ApplicationVersionComponent createChildComponent(String key) throws Exception {
		return new ApplicationVersionComponent(resourceContext, this, key);
	}

	@Override
	protected List<String> getChildrenKeyList() {
		// A null list means no version has been added yet. A copy is returned, so callers cannot
		// change the saved list.
		if (dataObject.versions == null)
			return Collections.emptyList();
		return new ArrayList<>(dataObject.versions);
	}

	@Override
	protected void addChildKey(String key) {
		if (dataObject.versions == null) {
			dataObject.versions = new ArrayList<>();
		}
		// Duplicate keys are ignored, so registering the same version twice leaves one entry.
		if (!dataObject.versions.contains(key)) {
			dataObject.versions.add(key);
		}
	}

	@Override
	protected void removeChildKey(String key) {
		if (dataObject.versions != null) {
			dataObject.versions.remove(key);
		}
	}

	@Override
	protected void handleChildLoadException(String key, Exception e) {
		LOG.error("Error loading application version [" + key + "]", e);
	}

	/**
	 * Fluent setter: returns this so the storage can be attached right after construction.
	 */
	public ApplicationComponent storage(ApplicationStorage storage) {
		this.applicationStorage = storage;
		return this;
	}

	@Override
	public String getName() {
		return applicationName;
	}

	public boolean hasVersion(String version) {
		// Looks only at components in the cache, not at the saved versions list.
		return childrenCache.get(version) != null;
	}

	@Override
	public List<AlreviaApplicationVersion> getVersions() {
		return new ArrayList<>(childrenCache.values());
	}

	@Override
	public AlreviaApplicationVersion getVersion(String version) {
		return childrenCache.get(version);
	}

	/**
	 * The version is registered but not initialised: the caller sets its descriptor, then calls
	 * init() and save().
	 */
	public ApplicationVersionComponent createVersion(String version) throws Exception {
		ApplicationVersionComponent component = createChildComponent(version);
		// Under the cache lock the key is added, the root resource rewritten and the component
		// cached, so these steps happen as one for any code that takes the same lock.
		synchronized (childrenCacheLock) {
			addChildKey(version);
			updateRootResource();
			childrenCache.put(component);
		}
		return component;
	}

	@Override
	public void removeVersion(String version) throws Exception {
		ApplicationVersionComponent component = childrenCache.get(version);
		// A version that is not in the cache skips the installed check and goes straight to
		// removeChild.
		if (component != null && component.getRevisions().stream()
				.anyMatch(r -> AlreviaApplicationRevision.REVISION_STATUS.INSTALLED.equals(r.getStatus()))) {
			throw new ApplicationVersionHasInstalledException(applicationName, version);
		}
		removeChild(version);
	}
}
