/*
 * Maps legacy connector calls, which address a connector by system name and connector name, onto
 * the ESB connector manager. Each call builds a fresh DTO, resolving the system name to its UUID
 * through SystemService each time. Only the DTO's system UUID and name are filled, except in
 * addConnector, which also sets the template and parameters.
 */
package ru.alrevia.platform.core.management.profile.support.legacy;

import java.util.Map;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;

import ru.alrevia.esb.system.jpa.SystemService;
import ru.alrevia.esb.system.management.connector.manager.dto.ConnectorDto;

/**
 * The legacy connector operations by system name and connector name, over the ESB system layer's
 * connector manager, which keeps connectors by system UUID and name.
 */
@Component(service = ConnectorManager.class, immediate = true)
public class LegacyConnectorHelper implements ConnectorManager {

	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	public ru.alrevia.esb.system.management.connector.manager.ConnectorManager connectorManager;

	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	public SystemService systemService;

	@Override
	public void addConnector(String system, String name, Map<String, String> properties) throws Exception {
		// The whole properties map becomes the connector parameters, including the templateName
		// entry that is also set as the template. A null map throws NullPointerException.
		ConnectorDto connector = connector(system, name);
		connector.setTemplateName(properties.get("templateName"));
		connector.setConnectorParams(properties);
		connectorManager.installConnector(connector);
	}

	@Override
	public void removeConnector(String system, String name) throws Exception {
		connectorManager.uninstallConnector(connector(system, name));
	}

	@Override
	public void startConnector(String system, String name) throws Exception {
		connectorManager.startConnector(connector(system, name));
	}

	@Override
	public void stopConnector(String system, String name) throws Exception {
		connectorManager.stopConnector(connector(system, name));
	}

	protected ConnectorDto connector(String system, String name) {
		ConnectorDto connector = new ConnectorDto();
		// The system is looked up by name on every call, so a renamed system is resolved afresh
		// each time.
		connector.setSystemUuid(systemService.getByName(system).getUuid());
		connector.setName(name);
		return connector;
	}
}
