/*
 * Interface for a storage that keeps two separate kinds of entries: editable projects, found and
 * created by name, and imported applications, created from a built archive. ApplicationManagerImpl
 * hands out through getActiveStorages only the storages whose isEnabled is true, while getStorage
 * returns one by name whatever its flag.
 */
package ru.alrevia.platform.integration.applications;

import java.io.InputStream;
import java.util.List;

import ru.alrevia.platform.integration.applications.exceptions.ApplicationException;
import ru.alrevia.platform.integration.applications.exceptions.ProjectException;
import ru.alrevia.platform.integration.applications.exceptions.StorageException;

/**
 * A named place where projects and imported applications are kept.
 */
public interface ApplicationStorage {

	/**
	 * The content of an application being imported: the built application archive.
	 */
	public interface ApplicationImportContent {

		/**
		 * ApplicationImporter calls this once, reads the stream as a zip and closes it when the
		 * import ends, also on failure.
		 */
		InputStream getInputStream() throws Exception;
	}

	String getName();

	String getType();

	boolean isEnabled();

	/**
	 * ApplicationManagerImpl.initStorage calls this with true before the storage's init.
	 */
	void setEnabled(boolean isEnabled);

	List<AlreviaApplicationProject> getProjects();

	void addProject(AlreviaApplicationProject project) throws ProjectException, StorageException;

	void removeProject(AlreviaApplicationProject project) throws ProjectException, StorageException;

	AlreviaApplicationProject createProject(String applicationName) throws ProjectException, StorageException;

	AlreviaApplicationProject getProject(String applicationName);

	List<AlreviaApplication> getApplications();

	AlreviaApplication getApplication(String applicationName);

	void removeApplication(AlreviaApplication application) throws ApplicationException, StorageException;

	/**
	 * The exception types separate application-level refusals from failures of the storage itself.
	 */
	AlreviaApplication createApplication(ApplicationImportContent content) throws ApplicationException, StorageException;
}
