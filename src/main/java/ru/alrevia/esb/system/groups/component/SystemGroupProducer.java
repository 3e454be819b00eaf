/*
 * Sends each exchange to the system group profile registered under the endpoint's system name. The
 * SystemGroupCollectorListener is looked up through the OSGi bundle context on first use and
 * cached in a field for later exchanges. Unlike the single-system producer, it sets no connector
 * headers and passes the exchange on as received. An unregistered name raises ProfileNotFound, and
 * nothing is sent.
 */
package ru.alrevia.esb.system.groups.component;

import org.apache.camel.Exchange;
import org.apache.camel.support.DefaultProducer;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.system.common.exception.ProfileNotFound;
import ru.alrevia.esb.system.groups.registry.system.groups.profile.SystemGroupCollectorListener;
import ru.alrevia.esb.system.groups.registry.system.groups.profile.SystemGroupProfile;

public class SystemGroupProducer extends DefaultProducer {
    private static final Logger LOG = LoggerFactory.getLogger(SystemGroupProducer.class);
    private final SystemGroupEndpoint endpoint;
    private SystemGroupCollectorListener systemGroupCollectorListener;

    public SystemGroupProducer(SystemGroupEndpoint endpoint) {
        super(endpoint);
        this.endpoint = endpoint;
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        LOG.debug("In SystemGroupProducer " + exchange.getIn().getBody());
        SystemGroupProfile systemGroupProfile = null;
        // Throws ProfileNotFound for an unknown name, so the send below is reached only with a
        // profile from the registry.
        systemGroupProfile = getSystemGroupProfile(endpoint.getSystemName());
        LOG.debug("Called system group profile " +  (systemGroupProfile != null ? systemGroupProfile.getProfileName() : "NULL"));
        systemGroupProfile.send(exchange);
    }

    public SystemGroupProfile getSystemGroupProfile(String nameSystem) throws ProfileNotFound{
        systemGroupCollectorListener = getSystemGroupCollectorListener();
        // Logged at info on every exchange, including the number of names currently held by the
        // listener.
        LOG.info("Registry SystemGroupProfile {}; services count {}", nameSystem, systemGroupCollectorListener.getReferenceNames().size());
        SystemGroupProfile systemGroupProfile = null;
        // Membership is checked before getReference. The cast relies on the listener storing
        // SystemGroupProfile instances under group names.
        if (systemGroupCollectorListener.isRegistered(nameSystem)) {
            systemGroupProfile = (SystemGroupProfile) systemGroupCollectorListener.getReference(nameSystem);
        } else {
            throw new ProfileNotFound("Profile for group system " + nameSystem + " not found");
        }
        return systemGroupProfile;
    }

    public SystemGroupCollectorListener getSystemGroupCollectorListener(){
        if(systemGroupCollectorListener == null){
            // Uses the context of the bundle that loaded this class to reach the OSGi service
            // registry.
            BundleContext bundleContext = FrameworkUtil.getBundle(SystemGroupProducer.class).getBundleContext();
            ServiceReference<SystemGroupCollectorListener> systemGroupCollectorListenerServiceReference = bundleContext.getServiceReference(SystemGroupCollectorListener.class);
            // The resolved service is kept in the field, so this registry lookup runs only while
            // the field is still null.
            systemGroupCollectorListener = bundleContext.getService(systemGroupCollectorListenerServiceReference);
        }
        return systemGroupCollectorListener;
    }
}
