package ru.alrevia.platform.integration.applications.impl;

import ru.alrevia.platform.integration.applications.AlreviaApplicationVersion;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;
import ru.alrevia.platform.integration.applications.exceptions.ApplicationException;
import ru.alrevia.platform.integration.applications.exceptions.StorageException;

/**
 * A storage as an import target.
 */
public interface StorageImportAdapter {

	/**
	 * Refuses a descriptor whose application version is already in the storage.
	 */
	void checkDescriptor(ApplicationDescriptor applicationDescriptor) throws ApplicationException, StorageException;

	/**
	 * Creates the application version of the descriptor and returns the content to fill.
	 */
	StorageApplicationContentAdapter getContentAdapter(String applicationName, ApplicationDescriptor applicationDescriptor)
			throws ApplicationException, StorageException;

	AlreviaApplicationVersion getVersion(String applicationName, String version) throws ApplicationException, StorageException;
}
