package ru.alrevia.esb.system.profile.commons.profile_output;

import java.util.concurrent.CountDownLatch;

import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.system.common.exception.ConnectorNotFound;
import ru.alrevia.esb.system.profile.commons.connectors.out.OutConnector;
import ru.alrevia.platform.base.support.osgi.service.CommonNamedReferenceListener;

public class ProfileOutputImpl extends CommonNamedReferenceListener<OutConnector> implements ProfileOutput {

    private static final Logger log = LoggerFactory.getLogger(ProfileOutputImpl.class);
    protected String systemName;

    public void setSystemName (String systemName) { this.systemName = systemName;  }

    @Override
    public OutConnector getOutConnector(String endpoint, String role, String type, String subType) {
        OutConnector result = null;
        OutConnector typed = null;
        for (OutConnector out : registeredReferences.values()) {
            // A full match returns at once; weaker matches are kept and used only when no stronger
            // match exists. Among equal matches, iteration order decides the pick.
            if ((role == null || role.equals(out.getParam("role"))) && type != null && type.equals(out.getParam("type")) && subType != null && subType.equals(out.getParam("subtype"))) {
                return out;
            } else if ((role == null || role.equals(out.getParam("role"))) && type != null && type.equals(out.getParam("type"))) {
                if (typed == null) typed = out;
            } else if (role != null && role.equals(out.getParam("role"))) {
                if (result == null) result = out;
            }
        }
        if (typed != null) return typed;
        if (result != null) return result;
        // no match by parameters: fall back to the named endpoint or the first registered connector
        if (endpoint == null || registeredReferences.get(endpoint) == null) {
            // Returns the first value in iteration order, which is arbitrary for a hash map.
            for (OutConnector out : registeredReferences.values())
                return out;
        }
        result = registeredReferences.get(endpoint);
        return result;
    }

    @Override
    public void send(final Exchange exchange) {
        // Blocks the caller until the worker thread finishes sending, so the send is synchronous
        // despite running on another thread.
        final CountDownLatch latch = new CountDownLatch(1);
        Thread exec = new Thread(new Runnable() {
            @Override
            public void run() {
                ProducerTemplate template = null;
                try {
                    template = exchange.getContext().createProducerTemplate();
                    // The worker waits up to 60000 ms for a direct-vm consumer named after this
                    // system.
                    template.send("direct-vm:profile-" + systemName + "-enter-point?block=true&timeout=60000", exchange);
                } finally {
                    if (template != null) {
                        try {
                            template.stop();
                        } catch (Exception e) {
                            log.warn("Error stopping producer template", e);
                        }
                    }
                    latch.countDown();
                }
            }
        });
        // Copies the caller's context class loader to the worker.
        exec.setContextClassLoader(Thread.currentThread().getContextClassLoader());
        exec.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            // On interrupt the method returns without waiting for the send; the interrupt flag is
            // restored and the exchange is marked as failed.
            log.error("Error awaiting latch", e);
            Thread.currentThread().interrupt();
            exchange.setException(e);
        }

    }

    @Override
    public void sendTo(@Header("ALREVIA_EndpointName") String endpoint, @Header("NTX_Connector_role") String role, @Header("NTX_Connector_type") String type, @Header("NTX_Connector_subtype") String subType, Exchange exchange) {
        OutConnector connector = null;
        try {
            // The connector that the profile route's ConnectorSelector chose (by its id, the
            // endpoint name) wins; without one, the headers choose. A null result is turned into
            // ConnectorNotFound below.
            String target = exchange.getIn().getHeader("NTX_target_connector", String.class);
            connector = (target == null ? getOutConnector(endpoint, role, type, subType) : registeredReferences.get(target));
        } catch (NullPointerException ex) {
            throw new ConnectorNotFound("Out connector for " + systemName + " not found");
        }
        if (connector == null) {
            throw new ConnectorNotFound("Out connector for " + systemName + " not found");
        }
        connector.send(exchange);
    }

    @Override
    protected String getObjectName(OutConnector obj) {
        return obj == null ? null : obj.getEndpointName();
    }
}
