/*
 * Interface for one revision of an application version; besides the lifecycle calls it exposes the
 * revision's content as a descriptor, item list and resource list, and through adapt the
 * storage-side content adapter.
 */
package ru.alrevia.platform.integration.applications;

import java.util.List;

import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;
import ru.alrevia.platform.integration.applications.exceptions.RevisionException;
import ru.alrevia.platform.integration.applications.impl.StorageApplicationContentAdapter;

/**
 * A numbered revision of an application version, moved through its lifecycle by configure, deploy,
 * install and uninstall.
 */
public interface AlreviaApplicationRevision {

	/**
	 * getStatus reports one of these values.
	 */
	public static enum REVISION_STATUS {
		NEW,
		CONFIGURED,
		DEPLOYED,
		INSTALLED,
		UNINSTALLED
	}

	int getRevisionNumber();

	REVISION_STATUS getStatus();

	void configure() throws RevisionException;

	void deploy() throws RevisionException;

	void install() throws RevisionException;

	void installDev() throws RevisionException;

	void uninstall() throws RevisionException;

	ApplicationDescriptor getDescriptor();

	List<ApplicationItem> getItems();

	List<ApplicationResource> getResources();

	/**
	 * The adapter returned here is the kind that import fills through createItem and
	 * createResource, one call per archive entry.
	 */
	StorageApplicationContentAdapter adapt();
}
