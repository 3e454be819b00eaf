/*
 * Properties provider that can also carry a map of fixed values for its configuration pid and
 * report them to the ImmutablesCollector service, which merges them into that configuration. Only
 * the two constructors that take an immutables map set it and register; the others leave it null
 * and never contact the collector. Pid and bundle context come from the parent constructor and are
 * read back here as inherited fields.
 */
package ru.alrevia.platform.base.config;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPropertiesProviderWithImmutables extends DefaultPropertiesProvider implements Immutables {

    private static final Logger log = LoggerFactory.getLogger(DefaultPropertiesProviderWithImmutables.class);

    protected Map<String, Object> immutables;

    public DefaultPropertiesProviderWithImmutables(String objectId, String objectType, String configurationPid, BundleContext bundleContext, Map<String, Object> configurables) {
        super(objectId, objectType, configurationPid, bundleContext, configurables);
    }

    public DefaultPropertiesProviderWithImmutables(String configurationPid, BundleContext bundleContext, Map<String, Object> configurables) {
        super(configurationPid, bundleContext, configurables);
    }

    public DefaultPropertiesProviderWithImmutables(String configurationPid, BundleContext bundleContext, Map<String, Object> configurables, Map<String, Object> immutables) {
        super(configurationPid, bundleContext, configurables);
        // Assigned before registering because the collector reads getProperties during add.
        this.immutables = immutables;
        registerImmutables();
    }

    public DefaultPropertiesProviderWithImmutables(String objectId, String objectType, String configurationPid, BundleContext bundleContext, Map<String, Object> configurables, Map<String, Object> immutables) {
        super(objectId, objectType, configurationPid, bundleContext, configurables);
        this.immutables = immutables;
        registerImmutables();

    }

    /**
     * Registration happens once, at construction; if no collector service is registered at that
     * moment, the values are only logged as missing and are never sent later.
     */
    protected void registerImmutables() {
        if (this.configurationPid == null || this.bundleContext == null) {
            return;
        }
        ServiceReference<ImmutablesCollector> collectorRef = bundleContext.getServiceReference(ImmutablesCollector.class);
        if (collectorRef != null) {
            ImmutablesCollector collector = bundleContext.getService(collectorRef);
            if (collector != null) {
                collector.add(this);
            } else {
                log.error("registerImmutables :: COLLECTOR IS NULL");
            }
            // Releases the use obtained by getService, including when it returned null.
            bundleContext.ungetService(collectorRef);
        } else {
            log.error("registerImmutables :: REF IS NULL");
        }
    }

    @Override
    public String getPid() {
        return this.configurationPid;
    }

    @Override
    public Map<String, Object> getProperties() {
        return this.immutables;
    }

}
