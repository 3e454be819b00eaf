package ru.alrevia.platform.base.support.osgi;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Service lookups in the OSGi registry.
 */
public class OSGIUtils {

    /**
     * The service registered under the class, or null when none is registered.
     */
    public static <T> T getService(BundleContext bundleContext, Class<T> clazz) {
        ServiceReference<T> reference = bundleContext.getServiceReference(clazz);
        return reference == null ? null : bundleContext.getService(reference);
    }
}
