/*
 * Exposes application and project storage through resource folders. The provider and path setters
 * build a root URL of the form provider:path, and init uses that URL and the resource service to
 * create a ResourceContext. It then builds a StorageComponent, to which every project and
 * application call is delegated. The setters and setAlreviaResourceService must run before init,
 * since init reads those fields only once. The enabled flag lives in the "storage" section of the
 * root folder's metadata: init loads it, and setEnabled writes it back once isInited is true.
 */
package ru.alrevia.platform.integration.applications.storage.resource;

import java.util.List;
import java.util.stream.Collectors;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceMetadata;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.integration.applications.ApplicationStorage;
import ru.alrevia.platform.integration.applications.AlreviaApplication;
import ru.alrevia.platform.integration.applications.AlreviaApplicationProject;
import ru.alrevia.platform.integration.applications.exceptions.ApplicationException;
import ru.alrevia.platform.integration.applications.exceptions.ApplicationNotFoundException;
import ru.alrevia.platform.integration.applications.exceptions.ProjectAlreadyExistsException;
import ru.alrevia.platform.integration.applications.exceptions.ProjectException;
import ru.alrevia.platform.integration.applications.exceptions.ProjectNotFoundException;
import ru.alrevia.platform.integration.applications.exceptions.StorageException;
import ru.alrevia.platform.integration.applications.storage.AbstractApplicationStorage;
import ru.alrevia.platform.integration.applications.storage.resource.impl.ResourceContext;
import ru.alrevia.platform.integration.applications.storage.resource.impl.StorageComponent;
import ru.alrevia.platform.integration.applications.storage.resource.impl.application.ApplicationComponent;
import ru.alrevia.platform.integration.applications.storage.resource.impl.project.ProjectComponent;

/**
 * Хранилище приложений на основе Alrevia Resource.
 * 
 * Перед использованием задаются:
 * <ul>
 * <li>alreviaResourceService</li>
 * <li>resourceProvider - провайдер ресурсов, в котором размещается хранилище</li>
 * <li>path</li>
 * <li>name - название хранилища</li>
 * </ul>
 * 
 * После этого вызывается метод init(), который инициализирует хранилище.
 * 
 * @see AlreviaResourceService
 */
public class ResourceBasedStorage extends AbstractApplicationStorage {
	
	/**
	 * Property names kept in the "storage" metadata section of the root folder.
	 */
	protected interface RootMetaProps {
		
		static final String PROP_ENABLED = "enabled";
		
	}
	
	protected String resourceProvider;
	protected String path;

	protected AlreviaResourceService alreviaResourceService;
	
	protected AlreviaResource rootResourceFolder;
	protected AlreviaResourceMetadata rootResourceFolderMetadata;
	protected AlreviaResourceMetadata.MetadataSection rootMetaStorageSection;
	/**
	 * Rebuilt by updateResourceFolderUrl after every provider or path change, and read by init.
	 */
	protected String rootResourceFolderUrl;
	
	/**
	 * Becomes true only at the end of init, so setEnabled persists nothing before init or while
	 * init itself runs.
	 */
	boolean isInited = false;
	
	protected StorageComponent storageComponent;
	protected ResourceContext rootResourceContext;
	
	public String getResourceProvider() {
		return resourceProvider;
	}

	public void setResourceProvider(String resourceProvider) {
		this.resourceProvider = resourceProvider;
		updateResourceFolderUrl();
		setInfo("provider", this.resourceProvider);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
		updateResourceFolderUrl();
		setInfo("path", this.path);
	}
	
	/**
	 * Joins provider and path with a colon and treats null as empty: provider "fs" with path
	 * "apps/store" gives "fs:apps/store", and with no path set it gives "fs:". Both setters call
	 * it, so the URL is correct whichever one is set first.
	 */
	protected void updateResourceFolderUrl(){
		rootResourceFolderUrl = CommonUtils.getValid(resourceProvider, "")
				.concat(":")
				.concat(CommonUtils.getValid(path, ""));
	}

	public void setAlreviaResourceService(AlreviaResourceService alreviaResourceService) {
		this.alreviaResourceService = alreviaResourceService;
	}

	/**
	 * Order matters here: the context must be initialized before StorageComponent is built on it
	 * and before its root folder is read for metadata.
	 */
	public void init(){
		rootResourceContext = new ResourceContext();
		rootResourceContext.setAlreviaResourceService(alreviaResourceService);
		rootResourceContext.setRootResourceFolderUrl(rootResourceFolderUrl);
		rootResourceContext.init();
		
		storageComponent = new StorageComponent(rootResourceContext, name);
		storageComponent.init();
		
		rootResourceFolder = rootResourceContext.getRootResourceFolder();
		rootResourceFolderMetadata = rootResourceFolder.getMetadata(true);
		rootMetaStorageSection = rootResourceFolderMetadata.getSection("storage");
		// The stored flag is applied through super.setEnabled, so loading it does not write it
		// back. When no flag is stored, the base class value stays as it was.
		if(rootMetaStorageSection.getContent().has(RootMetaProps.PROP_ENABLED)){
			super.setEnabled(rootMetaStorageSection.getContent().get(RootMetaProps.PROP_ENABLED).getAsBoolean());
		}
		
		isInited = true;
	}
	
	@Override
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		// The base class flag changes at once, but writing it to metadata needs the section loaded
		// by init.
		if(!isInited){
			return;
		}
		rootMetaStorageSection.getContent().remove(RootMetaProps.PROP_ENABLED);
		rootMetaStorageSection.getContent().addProperty(RootMetaProps.PROP_ENABLED, isEnabled());
		// Persists the root folder metadata together with the changed "storage" section.
		rootResourceFolderMetadata.update();
	}

	/**
	 * Example: root URL "fs:apps" and name "billing" give "fs:apps/billing".
	 */
	protected String getApplicationUrl(String applicationName){
		return rootResourceFolderUrl.concat("/").concat(applicationName);
	}

	protected boolean projectExists(String projectName){
		// Projects are stored under their simple name: "grp/app" is kept as "app".
		return storageComponent.projectExists(projectName.substring(projectName.indexOf('/') + 1));
	}

	protected boolean applicationExists(String applicationName){
		return storageComponent.applicationExists(applicationName);
	}

	@Override
	public String getType() {
		return "resource";
	}	
	
	@Override
	public List<AlreviaApplicationProject> getProjects() {
		// Each component is bound to this storage, and the results are collected into a new list.
		return storageComponent
				.getProjects()
				.stream()
				.map(cmp -> cmp.storage(this))
				.map(cmp -> (AlreviaApplicationProject)cmp)
				.collect(Collectors.toList());
	}

	@Override
	public void addProject(AlreviaApplicationProject project)
			throws ProjectException, StorageException {
		
		// The check goes through projectExists, so only the part of the name after the first '/'
		// is compared.
		if(projectExists(project.getName())){
			throw new ProjectAlreadyExistsException(project.getName());
		}
		
		storageComponent
				.addProject(project);
	}

	@Override
	public void removeProject(AlreviaApplicationProject project)
			throws ProjectException, StorageException {
		
		// A null project is reported as not found under the name "Unknown" instead of failing on
		// getName().
		if(project == null){
			throw new ProjectNotFoundException("Unknown");
		}
		
		if(!projectExists(project.getName())){
			throw new ProjectNotFoundException(project.getName());
		}
		
		storageComponent
				.removeProject(project);
	}

	@Override
	public AlreviaApplicationProject createProject(String applicationName)
			throws ProjectException, StorageException {
		
		// Existence is checked on the part after the first '/', while the full name is passed to
		// createProject. The created component is bound to this storage before it is returned.
		if(projectExists(applicationName)){
			throw new ProjectAlreadyExistsException(applicationName);
		}
		
		return storageComponent
				.createProject(applicationName)
				.storage(this);
	}

	@Override
	public AlreviaApplicationProject getProject(String applicationName) {
		// Looks up exactly the given name with no '/' stripping, and returns null when no such
		// project is cached.
		ProjectComponent comp = storageComponent.getProject(applicationName);
		if(comp == null) {
			return null;
		}
		return comp.storage(this);
	}

	@Override
	public List<AlreviaApplication> getApplications() {
		return storageComponent
				.getApplications()
				.stream()
				.map(cmp -> cmp.storage(this))
				.map(cmp -> (AlreviaApplication)cmp)
				.collect(Collectors.toList());
	}

	@Override
	public AlreviaApplication getApplication(String applicationName) {
		// Returns null when the storage component holds no application under this name. Otherwise
		// the component is bound to this storage.
		ApplicationComponent comp = storageComponent
				.getApplication(applicationName);
		if(comp == null){
			return null;
		}
		return comp.storage(this);
	}

	@Override
	public void removeApplication(AlreviaApplication application) throws ApplicationException, StorageException {
		// A null application is reported as not found under "unknown". Names the storage does not
		// know are rejected before delegating.
		if(application == null){
			throw new ApplicationNotFoundException("unknown");
		}
		if(!applicationExists(application.getName())){
			throw new ApplicationNotFoundException(application.getName());
		}
		storageComponent.removeApplication(application);
	}

	@Override
	public AlreviaApplication createApplication(ApplicationStorage.ApplicationImportContent content) throws ApplicationException, StorageException {
		// No existence check is made at this level; the import content is passed on unchanged.
		return storageComponent.createApplication(content);
	}

}
