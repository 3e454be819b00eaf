/*
 * Builds Cellar helper objects for a requested interface and fills each helper's service
 * dependencies. A dependency comes from a caller-supplied parameter map when present, and
 * otherwise from the services held by the active Services component. Map keys are the fully
 * qualified class names of the dependency types, so a caller can override one dependency, such as
 * the event producer, and take the rest from the shared instance. Only CellarFeaturesMBean is
 * mapped to a helper; every other class yields null.
 */
package ru.alrevia.platform.runtime.cellar.helper;

import java.util.Collections;
import java.util.Map;

import org.apache.karaf.cellar.core.ClusterManager;
import org.apache.karaf.cellar.core.GroupManager;
import org.apache.karaf.cellar.core.event.EventProducer;
import org.apache.karaf.cellar.features.management.CellarFeaturesMBean;
import org.apache.karaf.features.FeaturesService;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelperFactory {

    private static final Logger LOG = LoggerFactory.getLogger(HelperFactory.class);

    /**
     * Passes an empty parameter map, so every dependency comes from Services.INSTANCE when that
     * component is active.
     */
    public static <T> T createHelper(Class<T> targetClass) {
        return createHelper(targetClass, Collections.<Object, Object> emptyMap());
    }

    /**
     * Matches by exact class equality, so passing a subtype or the helper class itself falls
     * through to null.
     */
    public static <T> T createHelper(Class<T> targetClass, Map<Object, Object> parameters) {
        if (CellarFeaturesMBean.class.equals(targetClass))
            return (T) createFeaturesHelper(parameters);
        return null;
    }

    protected static CellarFeaturesHelper createFeaturesHelper(Map<Object, Object> parameters) {
        CellarFeaturesHelper result = new CellarFeaturesHelper();
        // Read once into a local so all five lookups see the same instance even if the component
        // is deactivated meanwhile. When it is null and a key is missing, that setter is not
        // called and the dependency stays unset.
        Services services = Services.INSTANCE;

        // containsKey rather than a null check decides the branch, so a key mapped to null still
        // wins over the shared service. For example, a map holding only the EventProducer key
        // gives a helper whose producer comes from the map and whose other four services come from
        // Services.INSTANCE.
        if (parameters.containsKey(ClusterManager.class.getName()))
            result.setClusterManager((ClusterManager) parameters.get(ClusterManager.class.getName()));
        else if (services != null)
            result.setClusterManager(services.clusterManager);

        if (parameters.containsKey(ConfigurationAdmin.class.getName()))
            result.setConfigurationAdmin((ConfigurationAdmin) parameters.get(ConfigurationAdmin.class.getName()));
        else if (services != null)
            result.setConfigurationAdmin(services.configurationAdmin);

        if (parameters.containsKey(EventProducer.class.getName()))
            result.setEventProducer((EventProducer) parameters.get(EventProducer.class.getName()));
        else if (services != null)
            result.setEventProducer(services.eventProducer);

        if (parameters.containsKey(FeaturesService.class.getName()))
            result.setFeaturesService((FeaturesService) parameters.get(FeaturesService.class.getName()));
        else if (services != null)
            result.setFeaturesService(services.featuresService);

        if (parameters.containsKey(GroupManager.class.getName()))
            result.setGroupManager((GroupManager) parameters.get(GroupManager.class.getName()));
        else if (services != null)
            result.setGroupManager(services.groupManager);

        return result;
    }
}
