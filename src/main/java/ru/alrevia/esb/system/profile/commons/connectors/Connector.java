package ru.alrevia.esb.system.profile.commons.connectors;

import org.apache.camel.Exchange;

/**
 * A connector of a system, published as a service by the connector's bundle.
 */
public interface Connector {

    String getSystemName();

    String getParam(String name);

    void send(Exchange exchange);
}
