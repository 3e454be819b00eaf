/*
 * Looks up a Connector by system name and forwards parameter reads and exchanges to it. Both
 * getParam and send throw ConnectorNotFound when no connector is registered under that name.
 * Connectors are named by their getSystemName value.
 */
package ru.alrevia.esb.system.profile.commons;

import org.apache.camel.Exchange;
import org.apache.camel.Header;

import ru.alrevia.esb.system.common.exception.ConnectorNotFound;
import ru.alrevia.esb.system.profile.commons.connectors.Connector;
import ru.alrevia.platform.base.support.osgi.service.CommonNamedReferenceListener;

public class ConnectorRegistry extends CommonNamedReferenceListener<Connector> {


    public String getParam(String systemName, String paramName) {
        Connector connector = getReference(systemName);
        if (connector != null) {
            return connector.getParam(paramName);
        } else {
            throw new ConnectorNotFound("Connector for "+systemName+ " not found");
        }
    }

    /**
     * When Camel binds this method as a bean, the system name comes from the X-SystemName header.
     */
    public void send(@Header("X-SystemName") String systemName, Exchange exchange) {
        Connector connector = getReference(systemName);
        if (connector != null) {
            connector.send(exchange);
        } else {
            throw new ConnectorNotFound("Connector for " + systemName + " not found");
        }
    }

    @Override
    protected String getObjectName(Connector obj) {
        return obj.getSystemName();
    }
}
