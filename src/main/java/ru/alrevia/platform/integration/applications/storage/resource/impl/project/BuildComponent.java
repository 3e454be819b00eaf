/*
 * Keeps one application version's built artifact and its descriptor in a ".build" subcontext of
 * the version's resources, with the artifact's coordinates and file name held in a "build-info"
 * data object. init resolves the descriptor.json resource and calls refresh, which finds the
 * artifact by its stored name and parses the descriptor when that file exists. updateBuild
 * replaces the stored build: it deletes any old artifact, records the new coordinates, writes the
 * descriptor and copies the artifact from the given URL.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl.project;

import com.google.gson.JsonElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.core.artifact.ArtifactCoordinates;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;
import ru.alrevia.platform.integration.applications.storage.resource.impl.AbstractResourceComponent;
import ru.alrevia.platform.integration.applications.storage.resource.impl.ResourceContext;

public class BuildComponent extends AbstractResourceComponent<BuildData> {
	private static final Logger LOG = LoggerFactory.getLogger( BuildComponent.class );
	/**
	 * Null until refresh sees a valid stored name, which is why isBuildAvailable checks for null
	 * first.
	 */
	protected AlreviaResource buildResource;
	protected AlreviaResource descriptorResource;
	protected ApplicationDescriptor applicationDescriptor;
	protected BuildComponent( ResourceContext parentResourceContext ) {
		super( parentResourceContext.subcontext( ".build" ) );
	}
	@Override
	protected Class<BuildData> getDataObjectClass() {
		return BuildData.class;
	}
	@Override
	protected String getRootResourceName() {
		return "build-info";
	}
	@Override
	protected BuildData createDataObject() {
		return new BuildData();
	}

	@Override
	public String getComponentKey() {
		return "build";
	}
	
	@Override
	public void init() {
		super.init();
		descriptorResource = getResource( "descriptor.json" );
		// Must come after super.init() and the descriptor lookup, because refresh reads dataObject
		// and dereferences descriptorResource.
		refresh();
	}
	
	public void refresh() {
		// With no valid name nothing is resolved, and buildResource and applicationDescriptor keep
		// their previous values.
		if( CommonUtils.isValid( dataObject.name ) ) {
			buildResource = getResource( dataObject.name );
			if( descriptorResource.exists() ) {
				applicationDescriptor = GSON.fromJson( JSONUtils.getJsonRootObject( descriptorResource.getAsString() ), ApplicationDescriptor.class  );
			}
		}
	}
	
	public void updateBuild( URL resultUrl, ApplicationDescriptor descriptor, ArtifactCoordinates coordinates ) {
		if( isBuildAvailable() ) {
			buildResource.delete();
		}
		dataObject.artifactId = coordinates.getArtifactId();
		dataObject.groupId = coordinates.getGroupId();
		dataObject.version = coordinates.getVersion();
		// The asset name becomes the resource name that refresh resolves below.
		dataObject.name = coordinates.toAssetName();
		try {
			updateRootResource();
		} catch( Exception e ) {
			LOG.error( "Error updateing root resource", e );
			throw new IllegalStateException( "Error updating build info", e );
		}
		applicationDescriptor = null;
		// refresh points buildResource at the new name; any descriptor it parses here is the old
		// file, which is replaced at the end by one rebuilt from descriptorJe.
		refresh();
		JsonElement descriptorJe = GSON.toJsonTree( descriptor, ApplicationDescriptor.class );
		String descriptorJson = descriptorJe.toString();
		// getBytes encodes with the platform default charset.
		try( InputStream is1 = new ByteArrayInputStream( descriptorJson.getBytes() ) )
		{
			descriptorResource.save( is1 );
		} catch( IOException e1 ) {
			// A failed descriptor write is only logged, while a failed artifact copy below throws
			// UncheckedIOException and skips the final descriptor assignment.
			LOG.error( "Error saving resource [" + descriptorResource.getURL() + "]", e1 );
		}
		try( InputStream is2 = resultUrl.openStream() )
		{
			buildResource.save( is2 );
		} catch( IOException e2 ) {
			LOG.error( "Error saving resource [" + buildResource.getURL() + "]", e2 );
			throw new UncheckedIOException( e2 );
		}
		// Gson builds a new descriptor object from the tree, separate from the caller's instance.
		applicationDescriptor = GSON.fromJson( descriptorJe, ApplicationDescriptor.class );
	}
	
	public boolean isBuildAvailable() {
		return buildResource != null && buildResource.exists();
	}
	
	public AlreviaResource getBuildResource() {
		return buildResource;
	}
	
	public ApplicationDescriptor getApplicationDescriptor() {
		return applicationDescriptor;
	}
}
