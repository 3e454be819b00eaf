/*
 * Implements ProfileMapper as a Spring component that copies fields one by one between systems,
 * profile DTOs, bridge-profile DTOs, and bundle entities and DTOs. Every public method returns
 * null for null input. Collection methods map their elements through the single-item methods, and
 * connector conversion and version generation are delegated to the injected ConnectorMapper.
 * Bundle status is a BundleStatus enum on DTOs and is stored on entities as the constant's name.
 */
package ru.alrevia.esb.system.management.profile.manager.mapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.alrevia.esb.system.connector.entity.Connector;
import ru.alrevia.esb.system.jpa.entity.ExportAllowed;
import ru.alrevia.esb.system.jpa.entity.System;
import ru.alrevia.esb.system.management.bridge.profile.manager.dto.BridgeProfileDto;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleDto;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleStatus;
import ru.alrevia.esb.system.management.bundle.jpa.entity.BundleEntity;
import ru.alrevia.esb.system.management.connector.manager.dto.ConnectorDto;
import ru.alrevia.esb.system.management.connector.manager.mapper.ConnectorMapper;
import ru.alrevia.esb.system.management.profile.manager.dto.ProfileDto;

@Component
public class ProfileMapperImpl implements ProfileMapper {

    /**
     * Handles connector conversion and version generation; it is set once in the constructor.
     */
    private final ConnectorMapper connectorMapper;

    @Autowired
    public ProfileMapperImpl(ConnectorMapper connectorMapper) {
        this.connectorMapper = connectorMapper;
    }

    @Override
    public System toSystemEntity(ProfileDto systemDto) {
        if ( systemDto == null ) {
            return null;
        }

        System system = new System();

        system.setVersion( connectorMapper.generateVersion( systemDto.getVersion() ) );
        system.setUuid( systemDto.getUuid() );
        system.setName( systemDto.getName() );
        system.setDescription( systemDto.getDescription() );
        system.setEditDate( systemDto.getEditDate() );
        system.setCreatedBy( systemDto.getCreatedBy() );
        system.setEditedBy( systemDto.getEditedBy() );
        system.setType( systemDto.getType() );
        // No origin or bundle entity is set on the new system, so it has no recorded bundle until
        // installProfile stores one.
        system.setConnectors( connectorDtoSetToConnectorSet( systemDto.getConnectors() ) );
        system.setExportAllowed( toExportAllowedEntities( systemDto.getExportAllowed() ) );

        // The create date is always the moment of mapping, whatever the DTO carries.
        system.setCreateDate( new Date() );

        return system;
    }

    @Override
    public ProfileDto toProfileDto(System system) {
        if ( system == null ) {
            return null;
        }

        ProfileDto profileDto = new ProfileDto();

        profileDto.setStatus( systemBundleEntityStatus( system ) );
        profileDto.setUuid( system.getUuid() );
        profileDto.setName( system.getName() );
        profileDto.setDescription( system.getDescription() );
        profileDto.setCreateDate( system.getCreateDate() );
        profileDto.setEditDate( system.getEditDate() );
        profileDto.setCreatedBy( system.getCreatedBy() );
        profileDto.setEditedBy( system.getEditedBy() );
        profileDto.setVersion( system.getVersion() );
        profileDto.setType( system.getType() );
        profileDto.setConnectors( connectorSetToConnectorDtoSet( system.getConnectors() ) );
        profileDto.setExportAllowed( toExportAllowed( system.getExportAllowed() ) );

        return profileDto;
    }

    @Override
    public BundleEntity toBundleEntity(BundleDto bundleDto) {
        if ( bundleDto == null ) {
            return null;
        }

        BundleEntity bundleEntity = new BundleEntity();

        bundleEntity.setName( bundleDto.getBundleName() );
        bundleEntity.setUrl( bundleDto.getBundleUrl() );
        bundleEntity.setType( bundleDto.getType() );
        // A null status leaves the entity's status unset instead of failing on name().
        if ( bundleDto.getStatus() != null ) {
            bundleEntity.setStatus( bundleDto.getStatus().name() );
        }
        bundleEntity.setVersion( bundleDto.getVersion() );

        return bundleEntity;
    }

    @Override
    public BundleDto toBundleDto(BundleEntity bundleEntity) {
        if ( bundleEntity == null ) {
            return null;
        }

        BundleDto bundleDto = new BundleDto();

        bundleDto.setBundleName( bundleEntity.getName() );
        bundleDto.setBundleUrl( bundleEntity.getUrl() );
        bundleDto.setVersion( bundleEntity.getVersion() );
        bundleDto.setType( bundleEntity.getType() );
        if ( bundleEntity.getStatus() != null ) {
            // Enum.valueOf throws IllegalArgumentException when the stored string matches no
            // BundleStatus constant, so the entity must hold an exact constant name, as
            // toBundleEntity writes it.
            bundleDto.setStatus( Enum.valueOf( BundleStatus.class, bundleEntity.getStatus() ) );
        }

        return bundleDto;
    }

    @Override
    public Set<ExportAllowed> toExportAllowedEntities(Set<String> stringSet) {
        if ( stringSet == null ) {
            return null;
        }

        // Sized so that the set stays under the 0.75 load factor without resizing, with 16 as a
        // floor. For example, 3 names give 3/0.75+1 = 5, raised to 16, and 30 names give 40+1 =
        // 41.
        Set<ExportAllowed> set = new HashSet<ExportAllowed>( Math.max( (int) ( stringSet.size() / .75f ) + 1, 16 ) );
        for ( String string : stringSet ) {
            set.add( map( string ) );
        }

        return set;
    }

    @Override
    public Set<String> toExportAllowed(Set<ExportAllowed> entitySet) {
        if ( entitySet == null ) {
            return null;
        }

        Set<String> set = new HashSet<String>( Math.max( (int) ( entitySet.size() / .75f ) + 1, 16 ) );
        for ( ExportAllowed exportAllowed : entitySet ) {
            // Null entities become null names, and entries with equal names collapse into one
            // string.
            set.add( map( exportAllowed ) );
        }

        return set;
    }

    @Override
    public List<ProfileDto> toListProfiles(List<System> profiles) {
        if ( profiles == null ) {
            return null;
        }

        // Keeps the input order, and null systems become null entries.
        List<ProfileDto> list = new ArrayList<ProfileDto>( profiles.size() );
        for ( System system : profiles ) {
            list.add( toProfileDto( system ) );
        }

        return list;
    }

    @Override
    public BridgeProfileDto toBridgeProfileDto(System system) {
        if ( system == null ) {
            return null;
        }

        BridgeProfileDto bridgeProfileDto = new BridgeProfileDto();

        // Only the UUID, origin and creator are copied; the ESB name is left for the caller to
        // fill in.
        bridgeProfileDto.setProfileUuid( system.getUuid() );
        bridgeProfileDto.setOrigin( system.getOrigin() );
        bridgeProfileDto.setCreatedBy( system.getCreatedBy() );

        return bridgeProfileDto;
    }

    protected Set<Connector> connectorDtoSetToConnectorSet(Set<ConnectorDto> set) {
        if ( set == null ) {
            return null;
        }

        Set<Connector> set1 = new HashSet<Connector>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( ConnectorDto connectorDto : set ) {
            // Each connector DTO is converted one by one by ConnectorMapper.toConnectorEntity;
            // connectorSetToConnectorDtoSet below does the reverse with toConnectorDto.
            set1.add( connectorMapper.toConnectorEntity( connectorDto ) );
        }

        return set1;
    }

    /**
     * Walks from the system to the bundle entity to its status, returning null at the first
     * missing link.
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

    protected Set<ConnectorDto> connectorSetToConnectorDtoSet(Set<Connector> set) {
        if ( set == null ) {
            return null;
        }

        Set<ConnectorDto> set1 = new HashSet<ConnectorDto>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( Connector connector : set ) {
            set1.add( connectorMapper.toConnectorDto( connector ) );
        }

        return set1;
    }
}
