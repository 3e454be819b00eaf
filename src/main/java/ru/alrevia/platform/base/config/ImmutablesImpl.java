/*
 * Holds a pid and fixed values, and registers itself with the ImmutablesCollector service each
 * time a setter runs while both pid and bundle context are set. Setter order therefore decides
 * what the collector sees: the three-argument constructor sets properties first, so its single
 * registration already carries them.
 */
package ru.alrevia.platform.base.config;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImmutablesImpl implements Immutables {
    private static final Logger log = LoggerFactory.getLogger(ImmutablesImpl.class);

    protected BundleContext bundleContext;
    protected String pid;
    protected Map<String, Object> properties;


    public ImmutablesImpl() {
    }

    /**
     * Registers once, when the bundle context is set, with null properties, so an unknown pid gets
     * an empty entry. A later setProperties with a non-empty map registers again, and because the
     * sizes differ, the collector reloads with the new values.
     */
    public ImmutablesImpl(String pid, BundleContext bundleContext) {
        setPid(pid);
        setBundleContext(bundleContext);
    }

    public ImmutablesImpl(String pid, BundleContext bundleContext, Map<String, Object> properties) {
        setProperties(properties);
        setPid(pid);
        setBundleContext(bundleContext);
    }

    public void setPid(String pid) {
        this.pid = pid;
        checkAndRegister();
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
        checkAndRegister();
    }

    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        checkAndRegister();
    }

    /**
     * Without a collector service the call only logs; nothing retries until another setter runs.
     */
    protected void checkAndRegister() {
        if (this.pid == null || this.bundleContext == null) {
            return;
        }
        log.debug("\n\tcheckAndRegister :: START");
        ServiceReference<ImmutablesCollector> collectorRef = bundleContext.getServiceReference(ImmutablesCollector.class);
        if (collectorRef != null) {
            log.debug("\n\tcheckAndRegister :: GET COLLECTOR");
            ImmutablesCollector collector = bundleContext.getService(collectorRef);
            if (collector != null) {
                collector.add(this);
            } else {
                log.debug("\n\tcheckAndRegister :: COLLECTOR IS NULL");
            }
            bundleContext.ungetService(collectorRef);
        } else {
            log.debug("\n\tcheckAndRegister :: REF IS NULL");
        }
    }

    @Override
    public String getPid() {
        return this.pid;
    }

    @Override
    public Map<String, Object> getProperties() {
        // Returned as held, so later changes to the map reach configurations only through the next
        // registration.
        return this.properties;
    }

}
