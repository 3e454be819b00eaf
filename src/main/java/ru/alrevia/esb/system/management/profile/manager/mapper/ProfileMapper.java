/*
 * Declares MapStruct mappings between the system entity, profile and bridge-profile DTOs, and
 * bundle entities and DTOs. They are built as a Spring bean with ConnectorMapper injected through
 * the constructor for connector sets and version generation. The annotations rename fields that
 * differ, take the profile status from the nested bundle entity, and stamp the create date with
 * the current time. The two default map methods convert single export-allowed names to and from
 * entities, and the set methods apply them element by element.
 */
package ru.alrevia.esb.system.management.profile.manager.mapper;

import java.util.List;
import java.util.Set;

import org.mapstruct.InjectionStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import ru.alrevia.esb.system.jpa.entity.ExportAllowed;
import ru.alrevia.esb.system.jpa.entity.System;
import ru.alrevia.esb.system.management.bridge.profile.manager.dto.BridgeProfileDto;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleDto;
import ru.alrevia.esb.system.management.bundle.jpa.entity.BundleEntity;
import ru.alrevia.esb.system.management.connector.manager.mapper.ConnectorMapper;
import ru.alrevia.esb.system.management.profile.manager.dto.ProfileDto;

@Mapper(
        componentModel = "spring",
        uses = ConnectorMapper.class,
        injectionStrategy = InjectionStrategy.CONSTRUCTOR)
public interface ProfileMapper {


    @Mappings({
            // The version passes through ConnectorMapper's generateVersion method instead of being
            // copied unchanged.
            @Mapping(target = "version", source = "version", qualifiedByName = "generateVersion"),
            @Mapping(target = "createDate", expression = "java(new java.util.Date())")
    })
    System toSystemEntity(ProfileDto systemDto);

    @Mappings({
            // Status is read from the nested bundle entity, so a system without one gets a null
            // status.
            @Mapping(target = "status", source = "bundleEntity.status")
    })
    ProfileDto toProfileDto(System system);

    @Mappings({
            @Mapping(target = "name", source = "bundleName"),
            @Mapping(target = "url", source = "bundleUrl")
    })
    BundleEntity toBundleEntity(BundleDto bundleDto);

    @Mappings({
            @Mapping(target = "bundleName", source = "name"),
            @Mapping(target = "bundleUrl", source = "url")
    })
    BundleDto toBundleDto(BundleEntity bundleEntity);

    Set<ExportAllowed> toExportAllowedEntities(Set<String> stringSet);

    Set<String> toExportAllowed(Set<ExportAllowed> entitySet);

    /**
     * Builds a new ExportAllowed entity carrying only the given name.
     */
    default ExportAllowed map(String entitySet) {
        ExportAllowed exportAllowedEntity = new ExportAllowed();
        exportAllowedEntity.setName(entitySet);
        return exportAllowedEntity;
    }

    /**
     * A null entity maps to a null name.
     */
    default String map(ExportAllowed entitySet) {
        return entitySet != null ? entitySet.getName() : null;
    }

    List<ProfileDto> toListProfiles(List<System> profiles);


    /**
     * Only uuid needs renaming here; the caller sets esbName afterwards.
     */
    @Mappings({
            @Mapping(target = "profileUuid", source = "uuid")
    })
    BridgeProfileDto toBridgeProfileDto(System system);
}
