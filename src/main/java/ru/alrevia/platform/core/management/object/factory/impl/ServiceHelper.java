/*
 * Declarative-services component that publishes itself in a static field so code outside the
 * component model can reach the object service, the runtime object manager and the Karaf bundle
 * service. activate stores the instance and the bundle context, and deactivate clears the
 * instance, so getInstance returns null before activation and after deactivation. getBundleInfo
 * finds a bundle by numeric id and describes it through the bundle service.
 */
package ru.alrevia.platform.core.management.object.factory.impl;

import org.apache.karaf.bundle.core.BundleInfo;
import org.apache.karaf.bundle.core.BundleService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.alrevia.platform.base.objects.AlreviaObjectService;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectManager;

@Component(service = ServiceHelper.class, immediate = true)
public class ServiceHelper {
    private static ServiceHelper INSTANCE;

    /**
     * Dynamic greedy references can be rebound while the component runs, so these fields are
     * volatile for readers on other threads.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
    public volatile AlreviaObjectService alreviaObjectService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
    public volatile AlreviaRuntimeObjectManager alreviaRuntimeObjectManager;
    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    BundleService bundleService;

    BundleContext bundleContext;

    public ServiceHelper() {
    }

    public static ServiceHelper getInstance() {
        return INSTANCE;
    }

    @Activate
    public void activate(ComponentContext componentContext){
        INSTANCE=this;
        this.bundleContext=componentContext.getBundleContext();
    }

    @Deactivate
    public void deactivate(){
        INSTANCE=null;
    }

    public BundleService getBundleService() {
        return bundleService;
    }

    public BundleInfo getBundleInfo(final long id){
        // Looks the bundle up through the context of the bundle that holds this class rather than
        // the stored field, and returns null when no bundle has the given id.
        final Bundle b = FrameworkUtil.getBundle(getClass()).getBundleContext().getBundle(id);
        if(b==null) return null;
        return bundleService.getInfo(b);
    }

}
