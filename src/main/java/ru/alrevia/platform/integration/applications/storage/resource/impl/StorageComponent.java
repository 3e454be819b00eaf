/*
 * Front for one storage, with a project part and an application part built from the same resource
 * context given to the constructor. Every project or application call is passed straight to the
 * matching part. The name is kept only for getName. init() initialises the project part before the
 * application part.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl;

import java.util.List;

import ru.alrevia.platform.integration.applications.AlreviaApplication;
import ru.alrevia.platform.integration.applications.AlreviaApplicationProject;
import ru.alrevia.platform.integration.applications.ApplicationStorage;
import ru.alrevia.platform.integration.applications.exceptions.ApplicationException;
import ru.alrevia.platform.integration.applications.exceptions.ProjectException;
import ru.alrevia.platform.integration.applications.exceptions.StorageException;
import ru.alrevia.platform.integration.applications.storage.resource.impl.application.ApplicationComponent;
import ru.alrevia.platform.integration.applications.storage.resource.impl.project.ProjectComponent;

/**
 * The storage's root: the projects ("projects" folder) and the imported applications
 * ("applications" folder) under the storage's context.
 */
public class StorageComponent {

	protected final String name;
	protected final ProjectStorageComponent projectStorage;
	protected final ApplicationStorageComponent applicationStorage;

	/**
	 * The name is not used to build any resource path here; only the context decides where the
	 * parts read and write.
	 */
	public StorageComponent(ResourceContext resourceContext, String name) {
		this.name = name;
		this.projectStorage = new ProjectStorageComponent(resourceContext);
		this.applicationStorage = new ApplicationStorageComponent(resourceContext);
	}

	/**
	 * If the project part throws, the application part is not initialised.
	 */
	public void init() {
		projectStorage.init();
		applicationStorage.init();
	}

	public String getName() {
		return name;
	}

	public boolean projectExists(String projectName) {
		return projectStorage.projectExists(projectName);
	}

	public boolean applicationExists(String applicationName) {
		return applicationStorage.applicationExists(applicationName);
	}

	public List<ProjectComponent> getProjects() {
		return projectStorage.getProjects();
	}

	public ProjectComponent getProject(String projectName) {
		return projectStorage.getProject(projectName);
	}

	/**
	 * The checked exceptions come from the project part unchanged; this class adds no handling.
	 */
	public void addProject(AlreviaApplicationProject project) throws ProjectException, StorageException {
		projectStorage.addProject(project);
	}

	public void removeProject(AlreviaApplicationProject project) throws ProjectException, StorageException {
		projectStorage.removeProject(project);
	}

	public ProjectComponent createProject(String projectName) throws ProjectException, StorageException {
		return projectStorage.createProject(projectName);
	}

	public List<ApplicationComponent> getApplications() {
		return applicationStorage.getApplications();
	}

	public ApplicationComponent getApplication(String applicationName) {
		return applicationStorage.getApplication(applicationName);
	}

	public void removeApplication(AlreviaApplication application) throws ApplicationException, StorageException {
		applicationStorage.removeApplication(application);
	}

	/**
	 * This is the import entry point: the content goes to the application part, which returns the
	 * new application.
	 */
	public AlreviaApplication createApplication(ApplicationStorage.ApplicationImportContent content)
			throws ApplicationException, StorageException {
		return applicationStorage.createApplication(content);
	}
}
