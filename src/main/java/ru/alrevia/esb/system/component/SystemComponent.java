package ru.alrevia.esb.system.component;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.support.DefaultComponent;

/**
 * The "system" Camel component: system:systemName sends an exchange to that system's profile.
 */
public class SystemComponent extends DefaultComponent {

    @Override
    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {
        SystemEndpoint endpoint = new SystemEndpoint(uri, this);
        endpoint.setSystemName(remaining);
        setProperties(endpoint, parameters);
        return endpoint;
    }
}
