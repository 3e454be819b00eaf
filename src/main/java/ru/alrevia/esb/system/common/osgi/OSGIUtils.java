package ru.alrevia.esb.system.common.osgi;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Service lookups by class name in the OSGi registry.
 */
public class OSGIUtils {

    /**
     * The service object registered under the class name, or null when none is registered.
     */
    public static Object getServiceReference(BundleContext bundleContext, String className) {
        ServiceReference<?> reference = bundleContext.getServiceReference(className);
        return reference == null ? null : bundleContext.getService(reference);
    }
}
