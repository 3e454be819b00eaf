/*
 * Declares the conversions between the SOAP types of the cxf package and the Resource and
 * ResourceInfo entities, which MapStruct implements from these annotations. Inbound conversions
 * set a creation or edit date from the clock at mapping time instead of copying one from the
 * message. Outbound conversions turn entities back into full SOAP types. Fields named differently
 * on each side, idResource and resourceId, are paired explicitly; the remaining fields map by
 * matching names.
 */
package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.mapper;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.entity.Resource;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.entity.ResourceInfo;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.EditedResourceInfoFullType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.FullResourceType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.LoadResourceType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.ResourceInfoFullType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.ResourceInfoType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.ResourceType;

@Mapper
public interface ResourceMapper {
    /**
     * Loading metadata: createdDate is the mapping time, and editedDate stays unset.
     */
    @Mappings({@Mapping(target = "resourceId", source = "idResource"),
            @Mapping(target = "createdDate", expression = "java(new java.util.Date())")})
    ResourceInfo toResourceInfo(ResourceInfoType result);

    @Mappings(@Mapping(source = "resourceId", target = "idResource"))
    ResourceInfoFullType toResourceInfoFullType(ResourceInfo result);

    @Mappings({@Mapping(target = "resourceId", source = "idResource"),
            @Mapping(target = "editedDate", expression = "java(new java.util.Date())")})
    ResourceInfo editedResourceInfoFullTypeResourceInfo(EditedResourceInfoFullType result);

    @Mappings({@Mapping(target = "resourceValue", source = "resourceValue"),
            @Mapping(target = "createdDate", expression = "java(new java.util.Date())")})
    Resource toResource(LoadResourceType request);

    /**
     * Only editedDate is set explicitly, to the mapping time; all other fields map by matching
     * names.
     */
    @Mappings(@Mapping(target = "editedDate", expression = "java(new java.util.Date())"))
    Resource toEditedResource(ResourceType result);

    @Mappings(@Mapping(source = "resourceValue", target = "resourceValue"))
    FullResourceType toFullResourceType(Resource result);
}
