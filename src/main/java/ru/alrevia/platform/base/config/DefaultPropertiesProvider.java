package ru.alrevia.platform.base.config;

import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Holds the default (configurable) properties of an object under its configuration pid,
 * together with the bundle context they are provided for.
 */
public class DefaultPropertiesProvider {

    protected String objectId;
    protected String objectType;
    protected String configurationPid;
    protected BundleContext bundleContext;
    protected Map<String, Object> configurables;

    public DefaultPropertiesProvider(String objectId, String objectType, String configurationPid, BundleContext bundleContext, Map<String, Object> configurables) {
        this(configurationPid, bundleContext, configurables);
        this.objectId = objectId;
        this.objectType = objectType;
    }

    public DefaultPropertiesProvider(String configurationPid, BundleContext bundleContext, Map<String, Object> configurables) {
        this.configurationPid = configurationPid;
        this.bundleContext = bundleContext;
        this.configurables = configurables;
    }

}
