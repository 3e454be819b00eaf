/*
 * Converts connectors and bundles between their entity and DTO forms field by field, and every
 * public method returns null for null input. A bundle's status is stored in the entity as the name
 * of a BundleStatus constant and converted with name() and Enum.valueOf. The connector entity
 * built here gets a version from generateVersion and the current date but neither a system nor a
 * bundle entity; ConnectorManagerImpl passes the system to addConnector and attaches the bundle
 * through setBundleEntity.
 */
package ru.alrevia.esb.system.management.connector.manager.mapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

import ru.alrevia.esb.system.connector.entity.Connector;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleDto;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleStatus;
import ru.alrevia.esb.system.management.bundle.jpa.entity.BundleEntity;
import ru.alrevia.esb.system.management.connector.manager.dto.ConnectorDto;

@Component
public class ConnectorMapperImpl implements ConnectorMapper {

    @Override
    public Connector toConnectorEntity(ConnectorDto connectorDto) {
        if (connectorDto == null) {
            return null;
        }

        Connector connector = new Connector();

        connector.setConnectorParams(toConnectorParams(connectorDto.getConnectorParams()));
        // The version comes from the connector's name through generateVersion; the manager passes
        // it as a string to every bundle install and uninstall.
        connector.setVersion(generateVersion(connectorDto.getName()));
        connector.setName(connectorDto.getName());
        connector.setType(connectorDto.getType());
        connector.setCreatedBy(connectorDto.getCreatedBy());
        connector.setTemplateName(connectorDto.getTemplateName());
        // The creation date is taken at conversion time, not from the DTO.
        connector.setCreateDate(new Date());

        return connector;
    }

    @Override
    public ConnectorDto toConnectorDto(Connector connector) {
        if (connector == null) {
            return null;
        }

        ConnectorDto connectorDto = new ConnectorDto();

        connectorDto.setConnectorParams(toConnectorParams(connector.getConnectorParams()));
        // Status is read from the attached bundle entity; a connector without one, or whose bundle
        // has no status, gets a null status.
        connectorDto.setStatus(connectorBundleEntityStatus(connector));
        connectorDto.setName(connector.getName());
        connectorDto.setTemplateName(connector.getTemplateName());
        connectorDto.setType(connector.getType());
        connectorDto.setCreatedBy(connector.getCreatedBy());

        return connectorDto;
    }

    @Override
    public List<ConnectorDto> toConnectorDtos(List<Connector> connector) {
        if (connector == null) {
            return null;
        }

        // One DTO per entity in the same order; a null element maps to a null DTO.
        List<ConnectorDto> list = new ArrayList<ConnectorDto>(connector.size());
        for (Connector connector1 : connector) {
            list.add(toConnectorDto(connector1));
        }

        return list;
    }

    @Override
    public BundleEntity toBundleEntity(BundleDto bundle) {
        if (bundle == null) {
            return null;
        }

        BundleEntity bundleEntity = new BundleEntity();

        bundleEntity.setName(bundle.getBundleName());
        bundleEntity.setUrl(bundle.getBundleUrl());
        bundleEntity.setType(bundle.getType());
        // A null status is left unset instead of failing on name().
        if (bundle.getStatus() != null) {
            bundleEntity.setStatus(bundle.getStatus().name());
        }
        bundleEntity.setVersion(bundle.getVersion());

        return bundleEntity;
    }

    @Override
    public BundleDto toBundleDto(BundleEntity bundle) {
        if (bundle == null) {
            return null;
        }

        BundleDto bundleDto = new BundleDto();

        bundleDto.setBundleName(bundle.getName());
        bundleDto.setBundleUrl(bundle.getUrl());
        bundleDto.setVersion(bundle.getVersion());
        bundleDto.setType(bundle.getType());
        if (bundle.getStatus() != null) {
            // A stored status that matches no BundleStatus constant name makes Enum.valueOf throw
            // IllegalArgumentException.
            bundleDto.setStatus(Enum.valueOf(BundleStatus.class, bundle.getStatus()));
        }

        return bundleDto;
    }

    /**
     * Null-safe walk from connector to bundle entity to status; a null at any step gives null.
     */
    private String connectorBundleEntityStatus(Connector connector) {
        if (connector == null) {
            return null;
        }
        BundleEntity bundleEntity = connector.getBundleEntity();
        if (bundleEntity == null) {
            return null;
        }
        String status = bundleEntity.getStatus();
        if (status == null) {
            return null;
        }
        return status;
    }
}
