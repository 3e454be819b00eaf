/*
 * Does for projects what the application storage does for applications. It keeps project names in
 * the ".projects" root resource of the "projects" subcontext and caches a ProjectComponent for
 * each name, loaded at init. Creation and removal update the cache, the name list and the root
 * resource together under projectCacheLock.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.integration.applications.AlreviaApplicationProject;
import ru.alrevia.platform.integration.applications.exceptions.ProjectException;
import ru.alrevia.platform.integration.applications.exceptions.StorageException;
import ru.alrevia.platform.integration.applications.storage.resource.impl.project.ProjectComponent;

public class ProjectStorageComponent 
	extends AbstractResourceComponent<ProjectStorageData>{
	
	private static final Logger LOG = LoggerFactory.getLogger(ProjectStorageComponent.class);
	
	/**
	 * Keyed by ProjectComponent.getName(), which is also the name createProject stores in the
	 * list.
	 */
	protected final Map<String, ProjectComponent> projectCache = new HashMap<>();
	protected Object projectCacheLock = new Object();

	public ProjectStorageComponent(ResourceContext parentResourceContext) {
		super(parentResourceContext.subcontext("projects"));
	}

	@Override
	protected Class<ProjectStorageData> getDataObjectClass() {
		return ProjectStorageData.class;
	}
	
	@Override
	protected String getRootResourceName() {
		return ".projects";
	}

	@Override
	protected ProjectStorageData createDataObject() {
		return new ProjectStorageData();
	}

	@Override
	public String getComponentKey() {
		return "projects";
	}
	
	@Override
	public void init(){
		super.init();
		initializeProjectCache();
	}
	
	/**
	 * A null list means no project has been stored yet. Projects that fail to load are left out of
	 * the cache but stay in the list, so projectExists still reports them.
	 */
	protected void initializeProjectCache(){
		synchronized (projectCacheLock) {
			if(dataObject.projects == null){
				return;
			}
			for(String projectName : dataObject.projects){
				ProjectComponent comp = loadProject(projectName);
				if(comp != null){
					projectCache.put(comp.getName(), comp);
				}
			}
		}
	}
	
	/**
	 * Any failure is logged and turned into null, so the remaining projects still load.
	 */
	protected ProjectComponent loadProject(String projectName){
		try {
			ProjectComponent component = new ProjectComponent(resourceContext, projectName);
			component.init();
			return component;
		} catch (Exception e) {
			LOG.error("Error creating project [" + projectName + "]", e);
			return null;
		}
	}

	public boolean projectExists(String projectName){
		synchronized (projectCacheLock) {
			return dataObject.hasProject(projectName);
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate over it without holding the lock.
	 */
	public List<ProjectComponent> getProjects(){
		synchronized (projectCacheLock) {
			return new ArrayList<>(projectCache.values());
		}
	}

	/**
	 * Looks up the exact name and returns null when the project is not cached.
	 */
	public ProjectComponent getProject(String projectName) {
		synchronized (projectCacheLock) {
			return projectCache.get(projectName);
		}
	}
	
	public void addProject(AlreviaApplicationProject project) throws ProjectException, StorageException{
		
	}
	
	/**
	 * The project must not be null, and a project that is not cached is ignored. A failure to
	 * persist after deletion is only logged, and by then the cache and the list have already
	 * changed.
	 */
	public void removeProject(AlreviaApplicationProject project) throws ProjectException, StorageException{
		synchronized (projectCacheLock) {
			String projectName = project.getName();
			ProjectComponent comp = projectCache.get(projectName);
			if(comp == null){
				return;
			}
			comp.delete();
			projectCache.remove(projectName);
			dataObject.removeProject(projectName);
			try {
				updateRootResource();
			} catch (Exception e) {
				LOG.error("Error removing project [" + projectName + "]", e);
			}
		}
	}

	/**
	 * The name stored is component.getName(). Any failure is logged and rethrown as
	 * IllegalStateException.
	 */
	public ProjectComponent createProject(String projectName) throws ProjectException, StorageException{
		// The project is initialized outside the lock and persisted in the list before it enters
		// the cache, so a concurrent getProject does not see it before it is stored.
		try {
			ProjectComponent component = new ProjectComponent(resourceContext, projectName);
			component.init();
			synchronized (projectCacheLock) {
				dataObject.addProject(component.getName());
				updateRootResource();
				projectCache.put(component.getName(), component);
			}
			return component;
		} catch (Exception e) {
			LOG.error("Error creating project [" + projectName + "]", e);
			throw new IllegalStateException("Error creating project [" + projectName + "]", e);
		}
	}
	
}
