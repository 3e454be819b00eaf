/*
 * Contract for storing connectors against their systems and attaching their deployed bundle
 * records; a single connector is looked up by system UUID plus connector name.
 */
package ru.alrevia.esb.system.connector.impl;

import java.util.List;

import ru.alrevia.esb.system.connector.entity.Connector;
import ru.alrevia.esb.system.jpa.entity.System;
import ru.alrevia.esb.system.management.bundle.jpa.entity.BundleEntity;

public interface ConnectorService {

    Connector addConnector(System system, Connector connector);

    void setBundleEntity(Connector connector, BundleEntity bundleEntity);

    void removeConnector(Connector connector);

    Connector getConnectorByName(String systemUuid, String name);

    List<Connector> getListConnector();
}
