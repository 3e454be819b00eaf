/*
 * Carries the profile name taken from a system-group URI and creates the producer that sends
 * exchanges to that profile; it offers nothing for consuming.
 */
package ru.alrevia.esb.system.groups.component;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.spi.Metadata;
import org.apache.camel.spi.UriEndpoint;
import org.apache.camel.spi.UriPath;
import org.apache.camel.support.DefaultEndpoint;

/**
 * URIs take the form system-group:systemName, the name of a system-group profile; the endpoint is
 * declared producer-only, like the "system" endpoint.
 */
@UriEndpoint(scheme = "system-group", title = "System group", syntax = "system-group:systemName", label = "custom", producerOnly = true)
public class SystemGroupEndpoint extends DefaultEndpoint {
    /**
     * SystemGroupComponent fills this from the text after "system-group:", so
     * "system-group:billing" gives "billing".
     */
    @UriPath
    @Metadata(required = true)
    private String systemName;

    public SystemGroupEndpoint(String uri, SystemGroupComponent component) {
        super(uri, component);
    }

    @Override
    public Producer createProducer() throws Exception {
        // Each call returns a new producer bound to this endpoint, and so to its systemName.
        return new SystemGroupProducer(this);
    }

    @Override
    public Consumer createConsumer(Processor processor) throws Exception {
        // Returns no consumer, which matches producerOnly in the annotation.
        return null;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }
}
