/*
 * Declares MapStruct conversions between bundle DTOs and bundle entities, and between System
 * entities and the BridgeProfileType sent to other ESBs. The @Mapping entries cover only the
 * fields whose names or paths differ; the other fields are matched by name.
 */
package ru.alrevia.esb.system.management.bridge.profile.manager.mapper;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import ru.alrevia.esb.system.jpa.entity.System;
import ru.alrevia.esb.system.management.bridge.profile.manager.sender.BridgeProfileType;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleDto;
import ru.alrevia.esb.system.management.bundle.jpa.entity.BundleEntity;

@Mapper
public interface BridgeProfileMapper {
    /**
     * Bundle name and URL are renamed here, and toBundleDto reverses the same two renames.
     */
    @Mappings({
            @Mapping(source = "bundleName",target = "name"),
            @Mapping(source = "bundleUrl",target = "url")
    })
    BundleEntity toBundleEntity(BundleDto bundle);


    @Mappings({
            @Mapping(target = "bundleName",source = "name"),
            @Mapping(target = "bundleUrl",source = "url")
    })
    BundleDto toBundleDto(BundleEntity bundle);

    /**
     * Status is read through the nested bundle entity, so a system without one maps to a null
     * status.
     */
    @Mappings({
            @Mapping(source = "name",target = "profileName"),
            @Mapping(source = "bundleEntity.status",target = "status")
    })
    BridgeProfileType toBridgeProfileType(System system);

    /**
     * createDate is always set to the current time rather than taken from the input, and the
     * status is written into a new nested bundle entity.
     */
    @Mappings({
            @Mapping(source = "profileName",target = "name"),
            @Mapping(target = "createDate",
                    expression = "java(new java.util.Date())"),
            @Mapping(source = "status",target = "bundleEntity.status")
    })
    System toSystemEntity(BridgeProfileType bridgeProfileType);

    List<BridgeProfileType> toBridgeProfileTypes(List<System> systemList);
}
