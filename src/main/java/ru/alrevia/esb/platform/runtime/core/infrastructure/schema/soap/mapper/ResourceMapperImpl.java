/*
 * Implements ResourceMapper by copying fields one at a time into a freshly built target. Each
 * method returns null for a null argument. Inbound methods set createdDate or editedDate to the
 * current time rather than taking it from the input. Outbound methods render stored dates as text
 * with a default-pattern SimpleDateFormat. Resource bytes are copied into a new array in each
 * direction, so the source and the target never share one.
 */
package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.mapper;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.entity.Resource;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.entity.ResourceInfo;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.EditedResourceInfoFullType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.FullResourceType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.LoadResourceType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.ResourceInfoFullType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.ResourceInfoType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.ResourceType;

public class ResourceMapperImpl implements ResourceMapper {

    @Override
    public ResourceInfo toResourceInfo(ResourceInfoType result) {
        // Null in, null out; every method here opens with the same check.
        if ( result == null ) {
            return null;
        }

        ResourceInfo resourceInfo = new ResourceInfo();

        resourceInfo.setResourceId( result.getIdResource() );
        resourceInfo.setName( result.getName() );
        resourceInfo.setNamespace( result.getNamespace() );
        resourceInfo.setDescription( result.getDescription() );
        resourceInfo.setVersion( result.getVersion() );
        resourceInfo.setConvertor( result.isConvertor() );
        resourceInfo.setNamespaceOut( result.getNamespaceOut() );
        resourceInfo.setPath( result.getPath() );
        // The creation time is the moment of mapping. Neither id nor editedDate is set, so the
        // entity starts without them.
        resourceInfo.setCreatedDate( new java.util.Date() );

        return resourceInfo;
    }

    @Override
    public ResourceInfoFullType toResourceInfoFullType(ResourceInfo result) {
        if ( result == null ) {
            return null;
        }

        ResourceInfoFullType resourceInfoFullType = new ResourceInfoFullType();

        // idResource is set only when resourceId is non-null, so a missing id leaves the target's
        // own default in place; convertor below is guarded the same way.
        if ( result.getResourceId() != null ) {
            resourceInfoFullType.setIdResource( result.getResourceId() );
        }
        resourceInfoFullType.setId( result.getId() );
        resourceInfoFullType.setName( result.getName() );
        resourceInfoFullType.setPath( result.getPath() );
        resourceInfoFullType.setVersion( result.getVersion() );
        resourceInfoFullType.setDescription( result.getDescription() );
        if ( result.getConvertor() != null ) {
            resourceInfoFullType.setConvertor( result.getConvertor() );
        }
        resourceInfoFullType.setNamespace( result.getNamespace() );
        resourceInfoFullType.setNamespaceOut( result.getNamespaceOut() );
        resourceInfoFullType.setCreatedBy( result.getCreatedBy() );
        if ( result.getCreatedDate() != null ) {
            // SimpleDateFormat's no-argument constructor uses the default locale's short date-time
            // pattern. A fresh formatter on each call means no formatter instance is shared
            // between calls. A null date stays unset.
            resourceInfoFullType.setCreatedDate( new SimpleDateFormat().format( result.getCreatedDate() ) );
        }
        resourceInfoFullType.setEditedBy( result.getEditedBy() );
        if ( result.getEditedDate() != null ) {
            resourceInfoFullType.setEditedDate( new SimpleDateFormat().format( result.getEditedDate() ) );
        }

        return resourceInfoFullType;
    }

    @Override
    public ResourceInfo editedResourceInfoFullTypeResourceInfo(EditedResourceInfoFullType result) {
        if ( result == null ) {
            return null;
        }

        ResourceInfo resourceInfo = new ResourceInfo();

        // Unlike toResourceInfo, id is copied here alongside idResource.
        resourceInfo.setResourceId( result.getIdResource() );
        resourceInfo.setId( result.getId() );
        resourceInfo.setName( result.getName() );
        resourceInfo.setNamespace( result.getNamespace() );
        resourceInfo.setDescription( result.getDescription() );
        resourceInfo.setVersion( result.getVersion() );
        resourceInfo.setConvertor( result.isConvertor() );
        // namespaceOut arrives as a boolean and is stored as the text "true" or "false".
        resourceInfo.setNamespaceOut( String.valueOf( result.isNamespaceOut() ) );
        resourceInfo.setPath( result.getPath() );
        // Only editedDate is stamped; createdDate is left null.
        resourceInfo.setEditedDate( new java.util.Date() );

        return resourceInfo;
    }

    @Override
    public Resource toResource(LoadResourceType request) {
        if ( request == null ) {
            return null;
        }

        Resource resource = new Resource();

        // Only the bytes are taken from the load request. Arrays.copyOf gives the entity its own
        // array, so later changes to the request's array do not reach it. A null value leaves
        // resourceValue unset.
        byte[] resourceValue = request.getResourceValue();
        if ( resourceValue != null ) {
            resource.setResourceValue( Arrays.copyOf( resourceValue, resourceValue.length ) );
        }
        // createdDate is the mapping time, and id stays unset.
        resource.setCreatedDate( new java.util.Date() );

        return resource;
    }

    @Override
    public Resource toEditedResource(ResourceType request) {
        if ( request == null ) {
            return null;
        }

        Resource resource = new Resource();

        // Unlike toResource, id is copied; the bytes are again copied into a separate array.
        resource.setId( request.getId() );
        byte[] resourceValue = request.getResourceValue();
        if ( resourceValue != null ) {
            resource.setResourceValue( Arrays.copyOf( resourceValue, resourceValue.length ) );
        }
        // editedDate is the mapping time, and createdDate stays null.
        resource.setEditedDate( new java.util.Date() );

        return resource;
    }

    @Override
    public FullResourceType toFullResourceType(Resource result) {
        if ( result == null ) {
            return null;
        }

        FullResourceType fullResourceType = new FullResourceType();

        byte[] resourceValue = result.getResourceValue();
        if ( resourceValue != null ) {
            // Outbound bytes are copied too, so the SOAP object does not share the entity's array.
            fullResourceType.setResourceValue( Arrays.copyOf( resourceValue, resourceValue.length ) );
        }
        fullResourceType.setId( result.getId() );
        fullResourceType.setCreatedBy( result.getCreatedBy() );
        if ( result.getCreatedDate() != null ) {
            // Both audit dates become strings through a default SimpleDateFormat, as in
            // toResourceInfoFullType, and a null date stays unset.
            fullResourceType.setCreatedDate( new SimpleDateFormat().format( result.getCreatedDate() ) );
        }
        fullResourceType.setEditedBy( result.getEditedBy() );
        if ( result.getEditedDate() != null ) {
            fullResourceType.setEditedDate( new SimpleDateFormat().format( result.getEditedDate() ) );
        }

        return fullResourceType;
    }
}
