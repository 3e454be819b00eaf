/*
 * Implements lazy metadata loading and deletion for resources, leaving storage to subclasses.
 * hasMetadata and getMetadata both call initMetadata the first time, which runs doInitMetadata to
 * fill the metadata field; later calls reuse that field. getTimestamp and getScope read the
 * "resource" section of that metadata through getResourceSection and fall back to defaults when
 * anything is absent.
 */
package ru.alrevia.esb.resources.impl;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceMetadata;

public abstract class AbstractResource<T extends AlreviaResourceMetadata> implements AlreviaResource {

    /**
     * Set only after doInitMetadata returns, so an exception there leaves it false and the next
     * call tries loading again.
     */
    protected boolean metadataInited = false;
    protected T metadata = null;
    
    @Override
    public void delete() {
        // Folders skip deleteMetadata; deleteResource runs for folders and non-folders alike.
        if(!isFolder())
            deleteMetadata();
        deleteResource();
    }
    
    protected abstract void deleteMetadata();
    
    protected abstract void deleteResource();
    
    @Override
    public boolean hasMetadata() {
        if(!metadataInited) {
            initMetadata();
        }
        return metadata != null;
    }
    
    protected void initMetadata() {
        doInitMetadata();
        metadataInited = true;
    }
    
    protected abstract void doInitMetadata();
    
    protected abstract T createMetadata();
    
    @Override
    public AlreviaResourceMetadata getMetadata() {
        return getMetadata(false);
    }
    
    @Override
    public AlreviaResourceMetadata getMetadata(boolean create) {
        if(!metadataInited) {
            initMetadata();
        }
        if(metadata != null)
            return metadata;
        if(!create)
            return null;
        // The created metadata is returned directly; the metadata field is not assigned here, so
        // hasMetadata does not change because of this call.
        return createMetadata();
    }
    
    @Override
    public final String getTimestamp() {
        AlreviaResourceMetadata.MetadataSection section = getResourceSection();
        if(section == null)
            return "0";
        // A missing "timestamp" key makes get return null and getAsString throw, which the catch
        // also turns into "0".
        try {
            return section.getContent().get("timestamp").getAsString();
        } catch (Exception e) {
            return "0";
        }
    }

    @Override
    public final RESOURCE_SCOPE getScope() {
        AlreviaResourceMetadata.MetadataSection section = getResourceSection();
        if(section == null)
            return DEFAULT_SCOPE;
        try {
            // The "scope" value names a RESOURCE_SCOPE constant in any case; otherwise DEFAULT_SCOPE.
            String value = section.getContent().get(ATTRIBUTES.SCOPE).getAsString();
            return RESOURCE_SCOPE.valueOf(value.toUpperCase());
        } catch (Exception e) {
            return DEFAULT_SCOPE;
        }
    }

    protected AlreviaResourceMetadata.MetadataSection getResourceSection() {
        if(!hasMetadata())
            return null;
        AlreviaResourceMetadata metadata = getMetadata();
        return metadata.getSection("resource");
    }
    
}
