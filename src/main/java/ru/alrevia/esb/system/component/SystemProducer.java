/*
 * Sends each exchange to the system profile registered under the endpoint's system name. The
 * profile comes from a SystemCollectorListener service obtained from OSGi, which is fetched on
 * first use and cached in a field. Before the send, the endpoint's connector preferences are
 * copied into message headers: a small JSON object of the non-empty protocol, classifier and type
 * values, and a mandatory flag when one is configured. If no profile is registered,
 * ProfileNotFound is thrown before any header is set or anything is sent.
 */
package ru.alrevia.esb.system.component;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.support.DefaultProducer;
import org.apache.commons.lang3.StringUtils;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.system.common.exception.ProfileNotFound;
import ru.alrevia.esb.system.registry.systems.profile.SystemCollectorListener;
import ru.alrevia.esb.system.registry.systems.profile.SystemProfile;
import ru.alrevia.platform.base.support.osgi.OSGIUtils;

public class SystemProducer extends DefaultProducer {
    private static final Logger LOG = LoggerFactory.getLogger(SystemProducer.class);
    private final SystemEndpoint endpoint;
    private SystemCollectorListener systemCollectorListener;

    public SystemProducer(SystemEndpoint endpoint) {
        super(endpoint);
        this.endpoint = endpoint;
    }

    public void process(Exchange exchange) throws Exception {
        LOG.debug("In SystemProducer " + exchange.getIn().getBody());
        SystemProfile systemProfile = null;
        // Looked up first, so an unknown system fails with ProfileNotFound before the message
        // headers are changed.
        systemProfile = getSystemProfile(endpoint.getSystemName());
        setPreferredConnector(exchange);
        setConnectorMandatory(exchange);
        LOG.debug("Called system profile " +  (systemProfile != null ? systemProfile.getSystemName() : "NULL"));
        // The headers are set before this call so that the profile's send sees the connector
        // preferences.
        systemProfile.send(exchange);
    }

    public SystemProfile getSystemProfile(String nameSystem) throws ProfileNotFound{
        // Refreshes the field through the lazy getter, so only the first call goes to the OSGi
        // service lookup.
        systemCollectorListener = getSystemProfileNamedListener();
        LOG.debug("Registry SystemProfile {}; systems count {}", nameSystem, systemCollectorListener.getReferenceNames().size());
        SystemProfile systemProfile = null;
        // Membership is checked before getReference. The cast relies on the listener holding
        // SystemProfile instances under system names.
        if (systemCollectorListener.isRegistered(nameSystem)) {
            systemProfile = (SystemProfile) systemCollectorListener.getReference(nameSystem);
        } else {
            throw new ProfileNotFound("Profile for system " + nameSystem + " not found");
        }
        return systemProfile;
    }

    public SystemCollectorListener getSystemProfileNamedListener(){
        // The lookup happens once per producer instance, and later calls reuse the cached
        // listener.
        if(systemCollectorListener == null){
            systemCollectorListener = OSGIUtils.
                    getService(FrameworkUtil.getBundle(SystemProducer.class).getBundleContext(),
                            SystemCollectorListener.class);
        }
        return systemCollectorListener;
    }

    public void setPreferredConnector(Exchange exchange){
        // StringUtils.isEmpty treats both null and "" as empty. The header is written only when at
        // least one of the three values is present, so an exchange without preferences keeps any
        // header it already had.
        if(!StringUtils.isEmpty(endpoint.getConnectorProtocol()) || !StringUtils.isEmpty(endpoint.getConnectorClassifier()) || !StringUtils.isEmpty(endpoint.getConnectorType())) {
            List<String> preferredConnectorList = new ArrayList<>();
            if (!StringUtils.isEmpty(endpoint.getConnectorProtocol())) {
                preferredConnectorList.add("\"protocol\":\"" + endpoint.getConnectorProtocol() + "\"");
            }
            if (!StringUtils.isEmpty(endpoint.getConnectorClassifier())) {
                preferredConnectorList.add("\"classifier\":\"" + endpoint.getConnectorClassifier() + "\"");
            }
            if (!StringUtils.isEmpty(endpoint.getConnectorType())) {
                preferredConnectorList.add("\"type\":\"" + endpoint.getConnectorType() + "\"");
            }
            // For example, protocol http, no classifier and type sync give
            // {"protocol":"http","type":"sync"}. Keys keep the fixed order protocol, classifier,
            // type.
            String jsonPreferredConnector = "{" + joinByComma(preferredConnectorList) + "}";
            exchange.getMessage().getHeaders().put("NTX_preferred_connector", jsonPreferredConnector);
        }
    }
    /**
     * The value is copied as a Boolean, so false is written too. Only a null setting leaves the
     * header out.
     */
    public void setConnectorMandatory(Exchange exchange){
        if(endpoint.isConnectorMandatory() != null){
            exchange.getMessage().getHeaders().put("NTX_connector_preferred_as_mandatory", endpoint.isConnectorMandatory());
        }
    }

    /**
     * Puts commas only between elements: [a, b, c] gives "a,b,c" and a one-element list gives just
     * that element. The caller never passes an empty list because of its guard.
     */
    private String joinByComma(List<String> preferredConnectorList){
        StringBuilder summary = new StringBuilder();
        for (int i=0; i<preferredConnectorList.size(); i++){
            summary.append(preferredConnectorList.get(i));
            if(i<preferredConnectorList.size()-1)
                summary.append(",");
        }
        return summary.toString();
    }
}
