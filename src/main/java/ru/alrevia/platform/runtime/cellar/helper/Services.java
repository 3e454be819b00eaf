/*
 * OSGi Declarative Services component that holds the cluster manager, configuration admin, event
 * producer, features service and group manager. It publishes itself through a static INSTANCE so
 * plain static code can reach these services. All five references are mandatory, so the component
 * activates only once each is bound, and activate then sets INSTANCE. deactivate clears it, so
 * INSTANCE reads as null whenever the component is not active.
 */
package ru.alrevia.platform.runtime.cellar.helper;

import org.apache.karaf.cellar.core.ClusterManager;
import org.apache.karaf.cellar.core.GroupManager;
import org.apache.karaf.cellar.core.event.EventProducer;
import org.apache.karaf.features.FeaturesService;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(service = Services.class, immediate = true)
public class Services {
    /**
     * Written only by activate and deactivate; HelperFactory copies it into a local and checks it
     * for null before use.
     */
    public static Services INSTANCE = null;

    /**
     * The dynamic policy lets the runtime replace a bound service by writing this field without
     * deactivating the component; volatile makes the new value visible to threads reading it
     * through INSTANCE.
     */
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC
    )
    public volatile ClusterManager clusterManager;

    @Reference(
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC
    )
    public volatile ConfigurationAdmin configurationAdmin;

    @Reference(
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC
    )
    public volatile EventProducer eventProducer;

    @Reference(
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC
    )
    public volatile FeaturesService featuresService;

    @Reference(
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC
    )
    public volatile GroupManager groupManager;

    @Activate
    public void activate() {
        INSTANCE = this;
    }

    @Deactivate
    public void deactivate() {
        INSTANCE = null;
    }
}
