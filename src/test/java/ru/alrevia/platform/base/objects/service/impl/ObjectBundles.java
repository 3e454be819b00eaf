/*
 * Builds Mockito-mocked OSGi bundles whose headers and declared capabilities describe objects, and
 * passes them to the object service's bundle tracker customizer the way the framework would. The
 * constructor binds the service to a mocked bundle context that resolves bundle ids through the
 * shared bundles map. bundle() therefore registers each bundle before the service can look it up,
 * and remove() drops it only after the customizer has handled the removal.
 */
package ru.alrevia.platform.base.objects.service.impl;

import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;

import ru.alrevia.platform.base.objects.service.tracker.TrackedAlreviaObjectCustomizer;
import ru.alrevia.platform.base.objects.service.tracker.TrackedAlreviaObjectCustomizerListener;

/**
 * Bundles (mocked host types) that declare objects in their manifest, fed to the object service
 * through its own tracker customizer.
 */
public class ObjectBundles {

    public final BundleContext context = mock(BundleContext.class);
    public final Map<Long, Bundle> bundles = new ConcurrentHashMap<>();
    public final AlreviaObjectServiceImpl service = new AlreviaObjectServiceImpl();
    public final TrackedAlreviaObjectCustomizer customizer;

    public ObjectBundles() {
        // The service fields are set directly because nothing injects them here, and
        // trackedObjects has to exist before the first addingBundle call.
        service.bundleContext = context;
        service.trackedObjects = new ConcurrentHashMap<>();
        // The answer reads the map at call time, so bundles registered later are found and removed
        // ones return null.
        when(context.getBundle(anyLong())).thenAnswer(i -> bundles.get(i.getArgument(0, Long.class)));
        customizer = new TrackedAlreviaObjectCustomizer(service);
        // The customizer reports to a listener bound to the same service, which is how added
        // objects reach it.
        customizer.listener(new TrackedAlreviaObjectCustomizerListener(service));
    }

    /**
     * One object per entry: "id:type" and its capability attributes.
     */
    public Bundle bundle(long id, String name, Map<String, Map<String, Object>> objects) {
        Bundle bundle = mock(Bundle.class);
        when(bundle.getBundleId()).thenReturn(id);
        when(bundle.getSymbolicName()).thenReturn(name);
        Hashtable<String, String> headers = new Hashtable<>();
        // The object header lists the map keys in iteration order. The configuration header and
        // the capability list below are filled in that same loop order.
        headers.put("Alrevia-Generated-Object", String.join(",", objects.keySet()));
        List<String> configs = new ArrayList<>();
        List<BundleCapability> capabilities = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> object : objects.entrySet()) {
            // Keys are split on ':'; for example, "g:T" gives object id g and namespace T, so
            // neither part may contain a colon.
            String[] idType = object.getKey().split(":");
            // Each configuration is the JSON {"factoryId":"f-<id>"} encoded in Base64, so object c
            // gets factory id f-c.
            configs.add(Base64.getEncoder().encodeToString(("{\"factoryId\":\"f-" + idType[0] + "\"}").getBytes()));
            BundleCapability capability = mock(BundleCapability.class);
            when(capability.getNamespace()).thenReturn(idType[1]);
            // The caller's attributes are copied into a mutable map, because Map.of results reject
            // the put of objectId that follows.
            Map<String, Object> attributes = new java.util.HashMap<>(object.getValue());
            attributes.put("objectId", idType[0]);
            when(capability.getAttributes()).thenReturn(attributes);
            when(capability.getDirectives()).thenReturn(Map.of());
            capabilities.add(capability);
        }
        headers.put("Alrevia-Generated-Object-Configuration", String.join(",", configs));
        when(bundle.getHeaders()).thenReturn(headers);
        BundleRevision revision = mock(BundleRevision.class);
        // Only the call with a null namespace is stubbed, which asks for capabilities of every
        // namespace.
        when(revision.getDeclaredCapabilities(null)).thenReturn(capabilities);
        when(bundle.adapt(BundleRevision.class)).thenReturn(revision);
        bundles.put(id, bundle);
        return bundle;
    }

    public List<TrackedAlreviaObject> add(Bundle bundle) {
        // The returned tracked objects must be handed back to remove, just as a bundle tracker
        // hands its customizer object back on removal.
        return customizer.addingBundle(bundle, null);
    }

    public void remove(Bundle bundle, List<TrackedAlreviaObject> objects) {
        // The customizer runs first, while the context can still resolve the bundle id, and only
        // then is the bundle removed from the map.
        customizer.removedBundle(bundle, null, objects);
        bundles.remove(bundle.getBundleId());
    }
}
