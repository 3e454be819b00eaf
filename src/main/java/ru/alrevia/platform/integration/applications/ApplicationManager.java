package ru.alrevia.platform.integration.applications;

import java.util.Collection;

/**
 * The service holding the application storages.
 */
public interface ApplicationManager {

	Collection<ApplicationStorage> getActiveStorages();

	/**
	 * An unknown name gives an IllegalArgumentException caused by StorageNotFoundException.
	 */
	ApplicationStorage getStorage(String storageName);

	AlreviaApplicationProject createProject(String storageName, String projectName, String version) throws Exception;

	void exportToRepository(AlreviaApplicationProjectVersion version, String repositoryName) throws Exception;
}
