/*
 * Stores one version of an application project: its item content in a "version.content" resource,
 * its number and status in a ".version" data object, and its build through a nested
 * BuildComponent. Item edits go to an in-memory ApplicationProjectContentImpl and set a dirty
 * flag, which save clears after writing the content and discard clears after reloading it. init
 * must run before save, discard or any build method, because it resolves the content resource and
 * initializes the build component. build refuses inconsistent or unsaved content, runs
 * ApplicationBuilder with the project's group and name and this version number, hands the result
 * to the BuildComponent and marks the version BUILT.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl.project;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceURLFactory;
import ru.alrevia.platform.integration.applications.ApplicationProjectItem;
import ru.alrevia.platform.integration.applications.AlreviaApplicationProject;
import ru.alrevia.platform.integration.applications.AlreviaApplicationProjectVersion;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;
import ru.alrevia.platform.integration.applications.exceptions.ItemException;
import ru.alrevia.platform.integration.applications.exceptions.ProjectVersionException;
import ru.alrevia.platform.integration.applications.exceptions.ProjectVersionIsDirtyException;
import ru.alrevia.platform.integration.applications.exceptions.ProjectVersionNotConsistentException;
import ru.alrevia.platform.integration.applications.impl.build.ApplicationBuilder;
import ru.alrevia.platform.integration.applications.impl.project.ApplicationProjectContentImpl;
import ru.alrevia.platform.integration.applications.storage.resource.impl.AbstractResourceComponent;
import ru.alrevia.platform.integration.applications.storage.resource.impl.ResourceContext;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectResource;

public class ProjectVersionComponent
		extends AbstractResourceComponent<ProjectVersionData>
		implements AlreviaApplicationProjectVersion {
	private static final Logger LOG = LoggerFactory.getLogger(ProjectVersionComponent.class);

	String versionNumber;
	ProjectComponent applicationComponent;
	/**
	 * Holds the items and the properties map; its marshalled form is what save writes to the
	 * content resource.
	 */
	ApplicationProjectContentImpl applicationContent = new ApplicationProjectContentImpl();
	/**
	 * Resolved once by initContent and null before init.
	 */
	AlreviaResource contentResource;
	BuildComponent buildComponent;
	
	final String CONTENT_RESOURCE_NAME = "version.content";
	
	/**
	 * Starts as NEW and is replaced by the stored status in initializeDataObject.
	 */
	AlreviaApplicationProjectVersion.VERSION_STATUS status = VERSION_STATUS.NEW;

	/**
	 * Indicates that something changed since last save
	 */
	private boolean isDirty = false;
	
	protected void setDirty( boolean isDirty ) {
		this.isDirty = isDirty;
	}
	
	public ProjectVersionComponent(ResourceContext parentResourceContext,
			ProjectComponent applicationComponent,
			String versionNumber) {
		super(parentResourceContext.subcontext(versionNumber));

		this.versionNumber = versionNumber;
		this.applicationComponent = applicationComponent;

		// Seeds the identity properties so that new content already names its application, group
		// and version; updateFromString sets them again after loading other content.
		applicationContent.getProperties().put(
				"application",
				applicationComponent.getName());
		applicationContent.getProperties().put(
				"group", applicationComponent.getGroup());
		applicationContent.getProperties().put(
				"version", versionNumber);
		
		// Built on this version's context, so the build lives in a ".build" subcontext of the
		// version.
		buildComponent = new BuildComponent( resourceContext ); 
	}
	
	@Override
	protected Class<ProjectVersionData> getDataObjectClass() {
		return ProjectVersionData.class;
	}
	
	@Override
	protected String getRootResourceName() {
		return ".version";
	}
	
	@Override
	protected ProjectVersionData createDataObject() {
		// A new data object records the current status, which is NEW unless build has run.
		return new ProjectVersionData(versionNumber, this.status.toString() );
	}
	
	 @Override
	public String getComponentKey() {
		return versionNumber;
	}
	
	@Override
	protected void initializeDataObject() throws Exception
	{
		super.initializeDataObject();
		// The stored status must be the exact name of a VERSION_STATUS constant; Enum.valueOf
		// throws IllegalArgumentException otherwise and NullPointerException on null.
		status = AlreviaApplicationProjectVersion.VERSION_STATUS.valueOf( this.dataObject.status );
	}
	
	@Override
	public void init() {
		super.init();
		// The content resource is resolved before the build component loads its own resources.
		initContent();
		buildComponent.init();
	}
	
	protected void initContent() {
		// The guard means the content is loaded only once, even if init runs again.
		if( contentResource == null ) {
			contentResource = getResource( CONTENT_RESOURCE_NAME );
			if( !contentResource.exists() ) {
				// A missing content file is created from the current seeded content, which also
				// clears the dirty flag.
				save();
			} else {
				applicationContent.unmarshall( contentResource.getAsString() );
			}
		}
	}
	
	public String getAsJsonString() {
		return applicationContent.marshall();
	}
	
	public void updateFromString( String jsonData ) {
		applicationContent.unmarshall( jsonData );
		applicationContent.getProperties().put(
				"application",
				applicationComponent.getName() );
		applicationContent.getProperties().put(
				"group",
				applicationComponent.getGroup() );
		applicationContent.getProperties().put(
				"version",
				versionNumber );
		setDirty( true );
	}
	
	public void discard() {
		// Reloads the last saved content and drops unsaved edits; it needs contentResource, so
		// init must have run.
		applicationContent.unmarshall( contentResource.getAsString() );
		setDirty( false );
	}
	
	@Override
	public void save() {
		String data = applicationContent.marshall();
		try ( ByteArrayInputStream bis = new ByteArrayInputStream(
				data.getBytes() ) ) {
			contentResource.save(bis);
			// The flag clears only after a successful write; on IOException the error is only
			// logged, so a dirty version keeps failing build.
			setDirty( false );
		} catch (IOException e) {
			LOG.error("Error saving resource [" + contentResource.getURL() + "]", e);
		}
	}
	
	public String getVersionNumber() {
		return versionNumber;
	}
	
	public List<ApplicationProjectItem> getItems() {
		return applicationContent.getItems();
	}
	
	public <T extends ApplicationProjectItem> List<T> getItems( Class<T> itemClass ) {
		return applicationContent.getItems( itemClass );
	}
	
	public void addItem( ApplicationProjectItem item ) throws ItemException {
		try {
			applicationContent.addItem( item );
			// Set only after the content accepts the item; a rejected item leaves the flag
			// unchanged.
			setDirty( true );
		} catch( ItemException e ) {
			// Rejections get this version's number and application name before they are rethrown.
			e.setVersionNumber( this.versionNumber );
			e.setApplicationName( applicationComponent.getName() );
			throw e;
		}
	}
	
	public void ignoreItem( ApplicationProjectItem item ) throws ItemException {
		try {
			applicationContent.ignoreItem( item );
			setDirty( true );
		} catch( ItemException e ) {
			e.setVersionNumber( this.versionNumber );
			e.setApplicationName( applicationComponent.getName() );
			throw e;
		}
	}
	
	public void removeItem( ApplicationProjectItem item ) throws ItemException {
		try {
			applicationContent.removeItem( item );
			setDirty( true );
		} catch( ItemException e ) {
			e.setVersionNumber( this.versionNumber );
			e.setApplicationName( applicationComponent.getName() );
			throw e;
		}
	}
	
	public AlreviaApplicationProject getApplication() {
		return applicationComponent;
	}

	public ApplicationProjectItem addObject(
			AlreviaRuntimeObject runtimeObject ) {
		// Marked dirty before delegating, so the flag is set even if the content call throws.
		setDirty( true );
		return applicationContent.addObject( runtimeObject );
	}

	public ApplicationProjectItem addResource(
			AlreviaRuntimeObjectResource runtimeObjectResource ) {
		setDirty( true );
		return applicationContent.addResource( runtimeObjectResource );
	}

	public ApplicationProjectItem addResource( AlreviaResource alreviaResource ) {
		setDirty( true );
		return applicationContent.addResource( alreviaResource );
	}

	public Map<String, Object> getProperties() {
		return applicationContent.getProperties();
	}
	
	public VERSION_STATUS getStatus() {
		return status;
	}
	
	public URL build() throws ProjectVersionException {
		// Consistency is checked before dirtiness, so inconsistent unsaved content reports
		// ProjectVersionNotConsistentException.
		if( !isConsistent() ) throw new ProjectVersionNotConsistentException( applicationComponent.getName(), versionNumber );
		if( isDirty() ) throw new ProjectVersionIsDirtyException( applicationComponent.getName(), versionNumber );
	    ApplicationBuilder builder = new ApplicationBuilder( applicationContent );
		// Coordinates come from the project's group and name and this version's number.
		builder
			.getCoordinates()
			.groupId( applicationComponent.getGroup() )
			.artifactId( applicationComponent.getName() )
			.version( versionNumber );
		URL result = builder.build();
		// updateBuild throws when the build or its info cannot be saved; the builder is cleared
		// either way, and the status changes only if a build file then exists.
		try {
			buildComponent.updateBuild( result, builder.getDescriptor(), builder.getCoordinates() );
		} finally {
			builder.clear();
		}
		if( isBuildAvailable() ) {
			status = VERSION_STATUS.BUILT;
			dataObject.status = status.toString();
			// The status stays BUILT in memory even if persisting it fails; that failure is only
			// logged.
			try {
				updateRootResource();
			} catch (Exception e) {
				LOG.error( "Error updating root resource for project [" + applicationComponent.getName() + "] version [" + versionNumber + "]", e );
			}
			try {
				// Returns the URL of the stored copy, not the builder's result URL, which was only
				// read from.
				return AlreviaResourceURLFactory.getGlobalUrl( buildComponent.getBuildResource() );
			} catch (MalformedURLException e1) {
				LOG.error( "Error creating URL for [" + buildComponent.getBuildResource().getURL() + "]", e1 );
				return null;
			}
		}
		return null;
	}

	public InputStream getBuild() {
		if( !isBuildAvailable() ) return null;
		// The caller is responsible for closing the returned stream.
		return buildComponent.getBuildResource().getInputStream();
	}
	
	public URL getBuildUrl() {
		if( !isBuildAvailable() ) return null;
		try {
			return  AlreviaResourceURLFactory.getGlobalUrl( buildComponent.getBuildResource() );
		} catch (MalformedURLException e) {
			LOG.error( "Error getting global URL for resource [" + buildComponent.getBuildResource().getURL() + "]", e );
			return null;
		}
	}
	
	public boolean isBuildAvailable() {
		return buildComponent.isBuildAvailable();
	}
	
	public ApplicationDescriptor getBuildInfo() {
		// Null until the build component has parsed or stored a descriptor.
		return buildComponent.getApplicationDescriptor();
	}

	public boolean isDirty() {
		return isDirty;
	}
}
