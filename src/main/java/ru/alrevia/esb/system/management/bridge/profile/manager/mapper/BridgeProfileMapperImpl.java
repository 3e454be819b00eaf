/*
 * Implements BridgeProfileMapper by copying fields one by one. Each public method returns null for
 * a null argument, and each call builds new objects. Bundle status is an enum on the DTO and a
 * string on the entity, converted by the constant's name. The list method delegates each element
 * to the single-system mapping.
 */
package ru.alrevia.esb.system.management.bridge.profile.manager.mapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.alrevia.esb.system.jpa.entity.System;
import ru.alrevia.esb.system.management.bridge.profile.manager.sender.BridgeProfileType;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleDto;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleStatus;
import ru.alrevia.esb.system.management.bundle.jpa.entity.BundleEntity;

public class BridgeProfileMapperImpl implements BridgeProfileMapper {

    @Override
    public BundleEntity toBundleEntity(BundleDto bundle) {
        if ( bundle == null ) {
            return null;
        }

        BundleEntity bundleEntity = new BundleEntity();

        bundleEntity.setName( bundle.getBundleName() );
        bundleEntity.setUrl( bundle.getBundleUrl() );
        bundleEntity.setType( bundle.getType() );
        // The enum is stored by its constant name; a null status leaves the entity's status unset.
        if ( bundle.getStatus() != null ) {
            bundleEntity.setStatus( bundle.getStatus().name() );
        }
        bundleEntity.setVersion( bundle.getVersion() );

        return bundleEntity;
    }

    @Override
    public BundleDto toBundleDto(BundleEntity bundle) {
        if ( bundle == null ) {
            return null;
        }

        BundleDto bundleDto = new BundleDto();

        bundleDto.setBundleName( bundle.getName() );
        bundleDto.setBundleUrl( bundle.getUrl() );
        bundleDto.setVersion( bundle.getVersion() );
        bundleDto.setType( bundle.getType() );
        if ( bundle.getStatus() != null ) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not exactly the
            // name of a BundleStatus constant.
            bundleDto.setStatus( Enum.valueOf( BundleStatus.class, bundle.getStatus() ) );
        }

        return bundleDto;
    }

    @Override
    public BridgeProfileType toBridgeProfileType(System system) {
        if ( system == null ) {
            return null;
        }

        BridgeProfileType bridgeProfileType = new BridgeProfileType();

        bridgeProfileType.setProfileName( system.getName() );
        // This is null when the system has no bundle entity or that entity has no status.
        bridgeProfileType.setStatus( systemBundleEntityStatus( system ) );
        bridgeProfileType.setUuid( system.getUuid() );
        bridgeProfileType.setCreatedBy( system.getCreatedBy() );
        bridgeProfileType.setEditedBy( system.getEditedBy() );
        bridgeProfileType.setDescription( system.getDescription() );
        bridgeProfileType.setVersion( system.getVersion() );
        bridgeProfileType.setOrigin( system.getOrigin() );

        return bridgeProfileType;
    }

    @Override
    public System toSystemEntity(BridgeProfileType bridgeProfileType) {
        if ( bridgeProfileType == null ) {
            return null;
        }

        System system = new System();

        // A non-null profile always produces a new BundleEntity holding only the status, even when
        // that status is null.
        system.setBundleEntity( bridgeProfileTypeToBundleEntity( bridgeProfileType ) );
        system.setName( bridgeProfileType.getProfileName() );
        system.setUuid( bridgeProfileType.getUuid() );
        system.setDescription( bridgeProfileType.getDescription() );
        system.setCreatedBy( bridgeProfileType.getCreatedBy() );
        system.setEditedBy( bridgeProfileType.getEditedBy() );
        system.setVersion( bridgeProfileType.getVersion() );
        system.setOrigin( bridgeProfileType.getOrigin() );
        // The creation date is the moment of mapping. BridgeProfileType carries no date, so
        // mapping a system out and back replaces its original date.
        system.setCreateDate( new Date() );

        return system;
    }

    @Override
    public List<BridgeProfileType> toBridgeProfileTypes(List<System> systemList) {
        if ( systemList == null ) {
            return null;
        }

        // The list is presized to the input and keeps its order. A null element becomes a null
        // entry, because toBridgeProfileType returns null for it.
        List<BridgeProfileType> list = new ArrayList<BridgeProfileType>( systemList.size() );
        for ( System system : systemList ) {
            list.add( toBridgeProfileType( system ) );
        }

        return list;
    }

    /**
     * Walks from the system to its bundle entity and then to the status, returning null at the
     * first missing link.
     */
    private String systemBundleEntityStatus(System system) {
        if ( system == null ) {
            return null;
        }
        BundleEntity bundleEntity = system.getBundleEntity();
        if ( bundleEntity == null ) {
            return null;
        }
        String status = bundleEntity.getStatus();
        if ( status == null ) {
            return null;
        }
        return status;
    }

    /**
     * Only status is copied; the new entity's name, url, type and version stay unset.
     */
    protected BundleEntity bridgeProfileTypeToBundleEntity(BridgeProfileType bridgeProfileType) {
        if ( bridgeProfileType == null ) {
            return null;
        }

        BundleEntity bundleEntity = new BundleEntity();

        bundleEntity.setStatus( bridgeProfileType.getStatus() );

        return bundleEntity;
    }
}
