package ru.alrevia.esb.system.profile.commons.connectors.out;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;

import ru.alrevia.platform.profiles.runtime.impl.OutConnectorImpl;

/**
 * An out connector that hands the exchange to the Camel endpoint in its "uri" parameter. Connector
 * templates declare it with the system name, the endpoint name and the parameters. It is also
 * 056's out connector (id, type, protocol, classifier) that the profile's ConnectorSelector chooses
 * from.
 */
public class EndpointOutConnector extends OutConnectorImpl implements OutConnector {

    private String systemName;
    private String endpointName;
    private Map<String, String> params = new HashMap<>();

    @Override
    public void send(Exchange exchange) {
        ProducerTemplate template = exchange.getContext().createProducerTemplate();
        try {
            template.send(params.get("uri"), exchange);
        } finally {
            try {
                template.stop();
            } catch (Exception ignored) {
                // stopping a template only releases its producer cache
            }
        }
    }

    @Override
    public String getParam(String name) {
        return params.get(name);
    }

    @Override
    public String getSystemName() {
        return systemName;
    }

    @Override
    public String getEndpointName() {
        return endpointName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public void setEndpointName(String endpointName) {
        this.endpointName = endpointName;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
