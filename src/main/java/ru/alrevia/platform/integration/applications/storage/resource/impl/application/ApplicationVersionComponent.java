/*
 * Represents one imported version of an application, whose revisions are its children. Revision 0
 * is created in init() from the descriptor set beforehand, and getDescriptor, adapt and save go
 * through that revision. createRevision copies a chosen revision's descriptor and item contents
 * into a new revision numbered one above the highest in the cache. The revision numbers are kept
 * as strings in ApplicationVersionData.revisions, which the child-key overrides read and change.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl.application;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.integration.applications.AlreviaApplicationRevision;
import ru.alrevia.platform.integration.applications.AlreviaApplicationVersion;
import ru.alrevia.platform.integration.applications.ApplicationItem;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;
import ru.alrevia.platform.integration.applications.exceptions.RevisionCausedException;
import ru.alrevia.platform.integration.applications.exceptions.RevisionException;
import ru.alrevia.platform.integration.applications.exceptions.RevisionNotFound;
import ru.alrevia.platform.integration.applications.impl.StorageApplicationContentAdapter;
import ru.alrevia.platform.integration.applications.storage.resource.impl.AbstractResourceComponentWithChildren;
import ru.alrevia.platform.integration.applications.storage.resource.impl.ResourceContext;

/**
 * An imported application version: a subcontext named by the version with root resource
 * ".version" and one child per revision. Revision 0 holds the imported content as it came; the
 * revisions made from it are numbered from 1.
 */
public class ApplicationVersionComponent
		extends AbstractResourceComponentWithChildren<ApplicationVersionData, RevisionComponent>
		implements AlreviaApplicationVersion {

	private static final Logger LOG = LoggerFactory.getLogger(ApplicationVersionComponent.class);

	/**
	 * Cache key of the origin revision; revisions are looked up by their number written as a
	 * string.
	 */
	protected static final String ORIGIN = "0";

	protected String versionNumber;
	protected ApplicationComponent applicationComponent;
	protected ApplicationDescriptor descriptor;

	public ApplicationVersionComponent(ResourceContext parentResourceContext, ApplicationComponent applicationComponent,
			String versionNumber) {
		// Each version gets its own folder; for example, "local:apps/billing" with version "1.2"
		// gives "local:apps/billing/1.2".
		super(parentResourceContext.subcontext(versionNumber));
		this.versionNumber = versionNumber;
		this.applicationComponent = applicationComponent;
	}

	@Override
	protected Class<ApplicationVersionData> getDataObjectClass() {
		return ApplicationVersionData.class;
	}

	@Override
	protected String getRootResourceName() {
		return ".version";
	}

	@Override
	protected ApplicationVersionData createDataObject() {
		return new ApplicationVersionData(versionNumber);
	}

	@Override
	public String getComponentKey() {
		return versionNumber;
	}

	@Override
	protected RevisionComponent createChildComponent(String key) throws Exception {
		return new RevisionComponent(resourceContext, this, key);
	}

	@Override
	protected List<String> getChildrenKeyList() {
		// A null list means no revision has been added yet. A copy is returned, so callers cannot
		// change the saved list.
		if (dataObject.revisions == null)
			return Collections.emptyList();
		return new ArrayList<>(dataObject.revisions);
	}

	@Override
	protected void addChildKey(String key) {
		if (dataObject.revisions == null) {
			dataObject.revisions = new ArrayList<>();
		}
		if (!dataObject.revisions.contains(key)) {
			dataObject.revisions.add(key);
		}
	}

	@Override
	protected void removeChildKey(String key) {
		if (dataObject.revisions != null) {
			dataObject.revisions.remove(key);
		}
	}

	@Override
	protected void handleChildLoadException(String key, Exception e) {
		LOG.error("Error loading revision [" + key + "]", e);
	}

	/**
	 * Used on import, before init(): the descriptor of revision 0.
	 */
	public void setDescriptor(ApplicationDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	/**
	 * Creates revision 0 with the descriptor set before, when it is not there yet.
	 */
	@Override
	public void init() {
		super.init();
		// This runs after super.init(). Revision 0 is created only when the cache has none and
		// setDescriptor was called, so a later init() with revision 0 already cached leaves it as
		// is.
		if (childrenCache.get(ORIGIN) == null && descriptor != null) {
			try {
				createNewChild(ORIGIN).setDescriptor(descriptor);
			} catch (Exception e) {
				LOG.error("Error creating revision 0 of [" + applicationComponent.getName() + "]/[" + versionNumber + "]", e);
				// The failure is logged and rethrown unchecked, because init() declares no checked
				// exceptions.
				throw new IllegalStateException("Error creating revision 0 of [" + applicationComponent.getName() + "]/["
						+ versionNumber + "]", e);
			}
		}
	}

	@Override
	public void save() {
		// Only revision 0 is saved here. Revisions from createRevision save themselves there, and
		// this method does not write the .version resource.
		RevisionComponent origin = childrenCache.get(ORIGIN);
		if (origin != null) {
			origin.save();
		}
	}

	public StorageApplicationContentAdapter adapt() {
		// Needs revision 0 in the cache; when there is none, get returns null and the call fails
		// with a NullPointerException.
		return childrenCache.get(ORIGIN).adapt();
	}

	@Override
	public String getVersionNumber() {
		return versionNumber;
	}

	public ApplicationComponent getApplication() {
		return applicationComponent;
	}

	@Override
	public ApplicationDescriptor getDescriptor() {
		RevisionComponent origin = childrenCache.get(ORIGIN);
		// Until revision 0 exists, this returns the descriptor passed to setDescriptor, which may
		// still be null.
		return origin == null ? descriptor : origin.getDescriptor();
	}

	@Override
	public List<AlreviaApplicationRevision> getRevisions() {
		return new ArrayList<>(childrenCache.values());
	}

	@Override
	public AlreviaApplicationRevision getRevision(int revisionNumber) {
		return childrenCache.get("" + revisionNumber);
	}

	/**
	 * The next number after the highest one, with a copy of the given revision's descriptor and
	 * items.
	 */
	@Override
	public AlreviaApplicationRevision createRevision(int fromRevision) throws RevisionException {
		RevisionComponent origin = childrenCache.get("" + fromRevision);
		if (origin == null) {
			throw new RevisionNotFound(applicationComponent.getName(), versionNumber, fromRevision);
		}
		// The new number is the highest revision in the cache plus one, and gaps are not filled;
		// for example, with 0, 1 and 3 cached, the max is 3 and the new number is 4.
		int next = childrenCache.values().stream().mapToInt(RevisionComponent::getRevisionNumber).max().orElse(0) + 1;
		try {
			RevisionComponent revision = createNewChild("" + next);
			revision.setDescriptor(origin.getDescriptor());
			StorageApplicationContentAdapter target = revision.adapt();
			List<ru.alrevia.platform.integration.applications.descriptor.ApplicationComponent> components = new ArrayList<>();
			// The features component is copied along with the listed components. A component whose
			// internal location matches no item of the source revision is skipped.
			components.add(origin.getDescriptor().features);
			components.addAll(origin.getDescriptor().getComponents());
			for (ru.alrevia.platform.integration.applications.descriptor.ApplicationComponent component : components) {
				ApplicationItem item = origin.getItems().stream()
						.filter(it -> it.getLocation().equals(component.internalLocation)).findFirst().orElse(null);
				if (item == null) {
					continue;
				}
				// try-with-resources closes each item stream even when writing fails.
				try (InputStream is = item.getInputStream()) {
					target.createItem(component).write(is);
				}
			}
			// The revision is saved only after all items are written. Any failure, including a
			// failed save, is wrapped in RevisionCausedException with the number that was tried.
			revision.save();
			return revision;
		} catch (Exception e) {
			throw new RevisionCausedException(applicationComponent.getName(), e, versionNumber, next);
		}
	}
}
