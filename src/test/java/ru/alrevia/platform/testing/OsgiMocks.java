package ru.alrevia.platform.testing;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/** Mocked OSGi pieces the tests share. */
public final class OsgiMocks {

    private OsgiMocks() {
    }

    /** A bundle whose context finds {@code service} by {@code type}. */
    @SuppressWarnings("unchecked")
    public static <T> Bundle bundleServing(Class<T> type, T service) {
        // Only getServiceReference for this exact class and getService for the returned reference
        // are stubbed; any other lookup, including by class name string, gets Mockito's default
        // null.
        BundleContext context = mock(BundleContext.class);
        ServiceReference<T> reference = mock(ServiceReference.class);
        when(context.getServiceReference(type)).thenReturn(reference);
        when(context.getService(reference)).thenReturn(service);
        Bundle bundle = mock(Bundle.class);
        when(bundle.getBundleContext()).thenReturn(context);
        return bundle;
    }
}
