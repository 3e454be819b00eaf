package ru.alrevia.esb.system.groups.component;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.support.DefaultComponent;

/**
 * The "system-group" Camel component: system-group:name sends an exchange to that system-group
 * profile, which passes it on to its destination.
 */
public class SystemGroupComponent extends DefaultComponent {

    @Override
    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {
        SystemGroupEndpoint endpoint = new SystemGroupEndpoint(uri, this);
        endpoint.setSystemName(remaining);
        setProperties(endpoint, parameters);
        return endpoint;
    }
}
