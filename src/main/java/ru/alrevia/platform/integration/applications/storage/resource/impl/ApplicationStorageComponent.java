/*
 * Stores application names in the ".applications" root resource of the "applications" subcontext.
 * It also caches the ApplicationComponent objects loaded from that list at init. Creation and
 * removal update the cache, the name list and the root resource together under
 * applicationCacheLock. The import variant of createApplication passes this component to
 * ExportImportHelper.ApplicationImporter as its adapter. checkDescriptor rejects a version that
 * already exists, and getContentAdapter creates the application if needed, adds a new version
 * component and returns that component's adapter.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.integration.applications.ApplicationStorage;
import ru.alrevia.platform.integration.applications.AlreviaApplication;
import ru.alrevia.platform.integration.applications.AlreviaApplicationVersion;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;
import ru.alrevia.platform.integration.applications.exceptions.ApplicationCausedException;
import ru.alrevia.platform.integration.applications.exceptions.ApplicationException;
import ru.alrevia.platform.integration.applications.exceptions.ApplicationImportCausedException;
import ru.alrevia.platform.integration.applications.exceptions.ApplicationVersionAlreadyExists;
import ru.alrevia.platform.integration.applications.exceptions.StorageException;
import ru.alrevia.platform.integration.applications.impl.ExportImportHelper;
import ru.alrevia.platform.integration.applications.impl.StorageApplicationContentAdapter;
import ru.alrevia.platform.integration.applications.impl.StorageImportAdapter;
import ru.alrevia.platform.integration.applications.storage.resource.impl.application.ApplicationComponent;
import ru.alrevia.platform.integration.applications.storage.resource.impl.application.ApplicationVersionComponent;

public class ApplicationStorageComponent 
	extends AbstractResourceComponent<ApplicationStorageData>
	implements StorageImportAdapter {
	
	private static final Logger LOG = LoggerFactory.getLogger(ApplicationStorageComponent.class);
	
	/**
	 * Keyed by ApplicationComponent.getName(); in the methods shown, it is read and changed only
	 * under applicationCacheLock.
	 */
	protected final Map<String, ApplicationComponent> applicationCache = new HashMap<>();
	protected Object applicationCacheLock = new Object();

	/**
	 * Every application component created here shares this "applications" subcontext.
	 */
	public ApplicationStorageComponent(ResourceContext parentResourceContext) {
		super(parentResourceContext.subcontext("applications"));
	}

	@Override
	protected Class<ApplicationStorageData> getDataObjectClass() {
		return ApplicationStorageData.class;
	}
	
	@Override
	protected String getRootResourceName() {
		return ".applications";
	}

	@Override
	protected ApplicationStorageData createDataObject() {
		return new ApplicationStorageData();
	}

	@Override
	public String getComponentKey() {
		return "applications";
	}
	
	@Override
	public void init(){
		super.init();
		initializeApplicationCache();
	}
	
	/**
	 * A null list means no application was ever stored. A name whose component fails to load is
	 * left out of the cache but stays in the list.
	 */
	protected void initializeApplicationCache(){
		synchronized (applicationCacheLock) {
			if(dataObject.applications == null){
				return;
			}
			for(String applicationName : dataObject.applications){
				ApplicationComponent comp = loadApplication(applicationName);
				if(comp != null){
					applicationCache.put(comp.getName(), comp);
				}
			}
		}
	}
	
	/**
	 * Any failure is logged and turned into null, so one broken application does not stop the
	 * others from loading.
	 */
	protected ApplicationComponent loadApplication(String applicationName){
		try {
			ApplicationComponent component = new ApplicationComponent(resourceContext, applicationName);
			component.init();
			return component;
		} catch (Exception e) {
			LOG.error("Error loading application [" + applicationName + "]", e);
			return null;
		}
	}
	
	/**
	 * Checks the stored name list, not the cache. An application that failed to load therefore
	 * still counts as existing, while getApplication returns null for it.
	 */
	public boolean applicationExists(String applicationName){
		synchronized (applicationCacheLock) {
			return dataObject.hasApplication(applicationName);
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate over it without holding the lock.
	 */
	public List<ApplicationComponent> getApplications(){
		synchronized (applicationCacheLock) {
			return new ArrayList<>(applicationCache.values());
		}
	}
	
	public ApplicationComponent getApplication(String applicationName){
		synchronized (applicationCacheLock) {
			return applicationCache.get(applicationName);
		}
	}
	
	/**
	 * Returns the cached component, or else creates one. An exception is thrown if creation failed.
	 */
	protected ApplicationComponent getOrCreateApplication(String applicationName) throws ApplicationException, StorageException{
		// The lock covers both the lookup and the creation, so two callers cannot both create the
		// same application. The nested synchronized blocks in getApplication and createApplication
		// reenter the same lock.
		synchronized (applicationCacheLock) {
			ApplicationComponent result = getApplication(applicationName);
			if(result != null){
				return result;
			}
			result = createApplication(applicationName);
			return result;
		}
	}
	
	public void addApplication(AlreviaApplication application) throws ApplicationException, StorageException{
		
	}
	
	/**
	 * The application must not be null. Its component is deleted first. A failure to persist the
	 * shortened list is only logged, and by then the cache and the name list have already changed
	 * in memory.
	 */
	public void removeApplication(AlreviaApplication application) throws ApplicationException, StorageException{
		synchronized (applicationCacheLock) {
			String applicationName = application.getName();
			ApplicationComponent comp = applicationCache.get(applicationName);
			if(comp == null){
				return;
			}
			comp.delete();
			applicationCache.remove(applicationName);
			dataObject.removeApplication(applicationName);
			try {
				updateRootResource();
			} catch (Exception e) {
				LOG.error("Error removing application [" + applicationName + "]", e);
			}
		}
	}
	
	/**
	 * Any failure is logged and rethrown; other errors are wrapped in ApplicationCausedException.
	 */
	protected ApplicationComponent createApplication(String applicationName) throws ApplicationException, StorageException{
		// The component is initialized outside the lock. Its name is added to the list and
		// persisted before it is put into the cache. The list records applicationName, while the
		// cache key is component.getName().
		try {
			ApplicationComponent component = new ApplicationComponent(resourceContext, applicationName);
			component.init();
			synchronized (applicationCacheLock) {
				dataObject.addApplication(applicationName);
				updateRootResource();
				applicationCache.put(component.getName(), component);
			}
			return component;
		} catch (ApplicationException | StorageException e) {
			LOG.error("Error creating application [" + applicationName + "]", e);
			throw e;
		} catch (Exception e) {
			LOG.error("Error creating application [" + applicationName + "]", e);
			throw new ApplicationCausedException(applicationName, e);
		}
	}

	/**
	 * The name is not known until the importer has read the descriptor. Failures other than
	 * ApplicationException and StorageException are therefore wrapped with the placeholder
	 * "unknown". On success, the application is fetched from the cache by the descriptor's name.
	 */
	public ApplicationComponent createApplication(ApplicationStorage.ApplicationImportContent importContent) throws ApplicationException, StorageException {
		ExportImportHelper.ApplicationImporter applicationImporter = new ExportImportHelper.ApplicationImporter(this);
		String applicationName = "unknown";
		try {
			applicationImporter.executeImport(importContent);
			return this.getApplication(applicationImporter.getApplicationDescriptor().name);
		} catch (ApplicationException ae) {
			throw ae;
		} catch (StorageException se) {
			throw se;
		} catch (Exception e){
			throw new ApplicationImportCausedException(applicationName, e);
		}
	}

	/**
	 * Passes when the application is not cached. Example: if "billing" is cached with version
	 * "1.2", a descriptor for billing 1.2 throws ApplicationVersionAlreadyExists, while billing
	 * 1.3 passes.
	 */
	@Override
	public void checkDescriptor(
			ApplicationDescriptor applicationDescriptor) throws ApplicationException, StorageException {
		String applicationName = applicationDescriptor.name;
		String applicationVersion = applicationDescriptor.version;
		ApplicationComponent appComponent = getApplication(applicationName);
		if(appComponent == null){
			return;
		}
		if(appComponent.hasVersion(applicationVersion)){
			throw new ApplicationVersionAlreadyExists(applicationName, applicationVersion);
		}
	}

	@Override
	public StorageApplicationContentAdapter getContentAdapter(String applicationName,
			ApplicationDescriptor applicationDescriptor) throws ApplicationException, StorageException {
		// Looks up the application by the applicationName argument but takes the version from the
		// descriptor. The application is created and persisted before the version check, so it
		// stays stored even when that check throws.
		String applicationVersion = applicationDescriptor.version;
		ApplicationComponent applicationComponent = getOrCreateApplication(applicationName);
		try {
			if(applicationComponent.hasVersion(applicationVersion)){
				throw new ApplicationVersionAlreadyExists(applicationName, applicationVersion);
			}
			ApplicationVersionComponent versionComponent = applicationComponent.createVersion(applicationVersion);
			versionComponent.setDescriptor(applicationDescriptor);
			versionComponent.init();
			versionComponent.save();
			return versionComponent.adapt();
		} catch (ApplicationException | StorageException e) {
			throw e;
		} catch (Exception e) {
			throw new ApplicationCausedException(applicationName, e);
		}
	}

    /**
     * Returns null for an application that is not cached; otherwise the version lookup is left to
     * the application component.
     */
    @Override
    public AlreviaApplicationVersion getVersion(String applicationName, String version) throws ApplicationException, StorageException {
        ApplicationComponent appComp = getApplication(applicationName);
        if(appComp == null) {
            return null;
        }
        return appComp.getVersion(version);
    }


}
