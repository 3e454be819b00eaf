/*
 * Declares the connector operations: install from a ConnectorDto, and start, stop or uninstall
 * from either a ConnectorDto or a Connector entity, each returning a BundleDto. It also lists
 * connectors as DTOs, returns one template by name or all templates, and restores connectors on
 * demand.
 */
package ru.alrevia.esb.system.management.connector.manager;

import java.util.List;

import ru.alrevia.esb.system.connector.entity.Connector;
import ru.alrevia.esb.system.core.template.Template;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleDto;
import ru.alrevia.esb.system.management.connector.manager.dto.ConnectorDto;

public interface ConnectorManager {

    BundleDto installConnector(ConnectorDto connectorDto) throws Exception;

    BundleDto startConnector(ConnectorDto connectorDto) throws Exception;

    BundleDto startConnector(Connector connectorDto) throws Exception;

    BundleDto stopConnector(ConnectorDto connectorDto) throws Exception;

    BundleDto stopConnector(Connector connectorDto) throws Exception;

    BundleDto uninstallConnector(ConnectorDto connectorDto) throws Exception;

    BundleDto uninstallConnector(Connector connectorDto) throws Exception;

    List<ConnectorDto> getListConnector();

    List<Template> getTemplates();

    Template getTemplate(String templateName);

    void restore() throws Exception;
}
