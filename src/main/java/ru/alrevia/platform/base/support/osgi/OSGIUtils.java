/*
 * Looks up OSGi services either directly or through a fluent chain. services() gives a
 * ServicesLookup; its optional context(...) sets a BundleContext, and ofClass(...) yields a
 * TypedLookup bound to that context or, when none was set, to the context of the bundle that
 * loaded OSGIUtils. TypedLookup.get() repeats the name-based lookup until a service appears or its
 * timeout passes. The class-based and name-based lookups both return the service object itself, or
 * null when no reference is registered.
 */
package ru.alrevia.platform.base.support.osgi;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Looks up OSGi services from code that is not wired by a container.
 */
public class OSGIUtils {

    public static ServicesLookup services() {
        return new ServicesLookup();
    }

    public static <T> T getService(Class<T> clazz) {
        // Uses the context from defaultContext(), that is, the context of the bundle that loaded
        // OSGIUtils.
        return getService(defaultContext(), clazz);
    }

    /**
     * The service registered under the class, or null when none is registered.
     */
    public static <T> T getService(BundleContext bundleContext, Class<T> clazz) {
        ServiceReference<T> reference = bundleContext.getServiceReference(clazz);
        // getService can still give null when the service is unregistered between taking the
        // reference and fetching it.
        return reference == null ? null : bundleContext.getService(reference);
    }

    /**
     * Returns the service object registered under the class name, or null.
     */
    public static Object getServiceReference(BundleContext context, String className) {
        // Unlike getService(BundleContext, Class), a null context gives null here instead of being
        // dereferenced.
        if (context == null) {
            return null;
        }
        ServiceReference<?> ref = context.getServiceReference(className);
        return ref == null ? null : context.getService(ref);
    }

    static BundleContext defaultContext() {
        Bundle bundle = FrameworkUtil.getBundle(OSGIUtils.class);
        // FrameworkUtil.getBundle gives null when the class was not loaded by a bundle, for
        // example in a plain unit test, and the context is then null too.
        return bundle == null ? null : bundle.getBundleContext();
    }

    public static class ServicesLookup {
        /**
         * Null until context(...) is called, and ofClass then falls back to defaultContext().
         */
        protected BundleContext context;

        public ServicesLookup context(BundleContext context) {
            this.context = context;
            return this;
        }

        public <T> TypedLookup<T> ofClass(Class<T> clazz) {
            // The context is fixed when the TypedLookup is made, so calling context(...)
            // afterwards does not change an existing TypedLookup.
            return new TypedLookup<>(context != null ? context : defaultContext(), clazz);
        }
    }

    public static class TypedLookup<T> {
        protected final BundleContext context;
        protected final Class<T> clazz;
        /**
         * In milliseconds; 0 means get() makes one lookup and does not wait.
         */
        protected long timeout = 0;

        TypedLookup(BundleContext context, Class<T> clazz) {
            this.context = context;
            this.clazz = clazz;
        }

        public TypedLookup<T> waitService(long timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Waits up to the given time for the service; null when none appears.
         */
        public T get() throws Exception {
            if (context == null) {
                throw new IllegalStateException("No bundle context to look up " + clazz.getName());
            }
            // The lookup goes by clazz.getName(). Example: a timeout of 1000 allows about ten more
            // lookups 100 ms apart after the first, and the loop stops at the first non-null
            // service.
            long deadline = System.currentTimeMillis() + timeout;
            T service = clazz.cast(getServiceReference(context, clazz.getName()));
            while (service == null && System.currentTimeMillis() < deadline) {
                // An interrupt during the sleep ends get() with InterruptedException.
                Thread.sleep(100);
                service = clazz.cast(getServiceReference(context, clazz.getName()));
            }
            return service;
        }
    }
}
