/*
 * Camel endpoint for URIs of the form system:systemName, where the path gives the target system
 * and query parameters give optional connector preferences. It creates a SystemProducer that reads
 * these settings on each exchange. Unset parameters stay null, and the producer skips them.
 */
package ru.alrevia.esb.system.component;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.spi.Metadata;
import org.apache.camel.spi.UriEndpoint;
import org.apache.camel.spi.UriParam;
import org.apache.camel.spi.UriPath;
import org.apache.camel.support.DefaultEndpoint;

@UriEndpoint(scheme = "system", title = "System", syntax = "system:systemName", label = "custom", producerOnly = true)
public class SystemEndpoint extends DefaultEndpoint {
    /**
     * Required URI path part and the key used to look up the system profile in the registry.
     */
    @UriPath
    @Metadata(required = true)
    private String systemName;

    /**
     * Protocol, classifier and type stay null unless given in the URI. The producer puts only the
     * non-empty ones into the preferred connector header.
     */
    @UriParam(label = "producer")
    private String connectorProtocol = null;

    @UriParam(label = "producer")
    private String connectorClassifier = null;
    @UriParam(label = "producer")
    private String connectorType = null;

    /**
     * Boxed Boolean so that null means not configured. In that case no mandatory header is
     * written, while an explicit false is still written.
     */
    @UriParam(label = "producer")
    private Boolean connectorMandatory = null;

    public SystemEndpoint() {
    }

    public SystemEndpoint(String uri, SystemComponent component) {
        super(uri, component);
    }

    @Override
    public Producer createProducer() throws Exception {
        return new SystemProducer(this);
    }

    @Override
    public Consumer createConsumer(Processor processor) throws Exception {
        return null;
    }

    /**
     * True lets Camel reuse one endpoint instance for the same URI, so all producers share these
     * settings.
     */
    @Override
    public boolean isSingleton() {
        return true;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getConnectorProtocol() {
        return connectorProtocol;
    }

    public void setConnectorProtocol(String connectorProtocol) {
        this.connectorProtocol = connectorProtocol;
    }

    public String getConnectorClassifier() {
        return connectorClassifier;
    }

    public void setConnectorClassifier(String connectorClassifier) {
        this.connectorClassifier = connectorClassifier;
    }

    public String getConnectorType() {
        return connectorType;
    }

    public void setConnectorType(String connectorType) {
        this.connectorType = connectorType;
    }

    /**
     * May return null, which callers treat as not configured rather than as false.
     */
    public Boolean isConnectorMandatory() {
        return connectorMandatory;
    }

    public void setConnectorMandatory(Boolean connectorMandatory) {
        this.connectorMandatory = connectorMandatory;
    }
}
