/*
 * Builds a fresh, independent fixture for each test. The Karaf bundle service is stubbed first,
 * then the runtime object service is wired to the registry and activated, and only then is bundle
 * 7 added. Tests change bundle states through states and add or remove bundles through bundles,
 * and the service follows without being rebuilt.
 */
package ru.alrevia.platform.objects.runtime.impl;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.karaf.bundle.core.BundleInfo;
import org.apache.karaf.bundle.core.BundleService;
import org.apache.karaf.bundle.core.BundleState;
import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;

import ru.alrevia.platform.base.objects.service.impl.ObjectBundles;
import ru.alrevia.platform.base.objects.service.impl.TrackedAlreviaObject;

/**
 * The runtime object service over the object registry of {@link ObjectBundles}: bundle 7 "smoke"
 * holds profile p (owning connector c) and connector c (using the missing connection g). Bundle
 * states come from a mocked Karaf BundleService, Active unless set otherwise.
 */
public class RuntimeObjects {

    public static final String PROFILE = "alrevia.runtime.profile";
    public static final String CONNECTOR = "alrevia.runtime.connector";
    public static final String CONNECTION = "alrevia.runtime.connection";

    public final ObjectBundles bundles = new ObjectBundles();
    public final BundleService bundleService = mock(BundleService.class);
    /**
     * Keyed by the bundle mock's identity; a bundle with no entry counts as Active.
     */
    public final Map<Bundle, BundleState> states = new java.util.HashMap<>();
    public final AlreviaRuntimeObjectServiceImpl service = new AlreviaRuntimeObjectServiceImpl();
    public final Bundle smoke;
    public final List<TrackedAlreviaObject> smokeObjects;

    public RuntimeObjects() {
        // An answer instead of a fixed stub, so each getInfo call builds a new BundleInfo from the
        // states map as it is at that moment.
        when(bundleService.getInfo(any(Bundle.class))).thenAnswer(i -> {
            BundleInfo info = mock(BundleInfo.class);
            when(info.getState()).thenReturn(states.getOrDefault(i.getArgument(0), BundleState.Active));
            // Gives the "1.0.0" seen in the Cellar calls as "smoke/1.0.0".
            when(info.getVersion()).thenReturn("1.0.0");
            return info;
        });
        // Fields set directly, which works because this fixture sits in the service's package.
        service.objectService = bundles.service;
        service.bundleService = bundleService;
        ComponentContext componentContext = mock(ComponentContext.class);
        when(componentContext.getBundleContext()).thenReturn(bundles.context);
        service.activate(componentContext);
        Map<String, Map<String, Object>> objects = new LinkedHashMap<>();
        // Relation entries read "<full id>:<name>:<kind>", so p holds c under "connectors" as
        // AGGREGATION; p's value is a list, while c's below is a bare string.
        objects.put("p:" + PROFILE, Map.of("relation", List.of("c:" + CONNECTOR + ":connectors:AGGREGATION")));
        // c uses g under "connection"; no bundle deploys g, which makes it a ghost.
        objects.put("c:" + CONNECTOR, Map.of("relation", "g:" + CONNECTION + ":connection:USE"));
        smoke = bundles.bundle(7, "smoke", objects);
        // The tracked objects are kept so a test can remove the bundle together with them.
        smokeObjects = bundles.add(smoke);
    }
}
