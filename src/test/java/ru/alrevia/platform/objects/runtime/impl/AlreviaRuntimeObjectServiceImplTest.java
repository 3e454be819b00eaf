/*
 * Checks how the runtime object service turns the fixture's tracked objects into containers,
 * states and relations, and how it follows bundles being added and removed. frameworkOf is shared
 * with the manager and shell tests. While it is open, FrameworkUtil.getBundle for any class yields
 * a platform bundle whose context is the fixture registry's, and every other FrameworkUtil method
 * runs for real. The later tests change r.bundles after the service is already activated, then
 * read the result back from the service.
 */
package ru.alrevia.platform.objects.runtime.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockStatic;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.karaf.bundle.core.BundleState;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectContainer;

public class AlreviaRuntimeObjectServiceImplTest {

    /**
     * The returned MockedStatic is active only on the calling thread and must be closed by the
     * caller, which is why every use sits in try-with-resources.
     */
    public static MockedStatic<FrameworkUtil> frameworkOf(RuntimeObjects r) {
        Bundle platform = org.mockito.Mockito.mock(Bundle.class);
        org.mockito.Mockito.when(platform.getBundleContext()).thenReturn(r.bundles.context);
        // CALLS_REAL_METHODS keeps createFilter and the rest of FrameworkUtil working; only
        // getBundle is replaced.
        MockedStatic<FrameworkUtil> framework = mockStatic(FrameworkUtil.class, org.mockito.Mockito.CALLS_REAL_METHODS);
        framework.when(() -> FrameworkUtil.getBundle(org.mockito.ArgumentMatchers.any(Class.class))).thenReturn(platform);
        return framework;
    }

    @Test
    void objectsAreGroupedInTheirBundleContainerWithStateAndRelations() throws Exception {
        RuntimeObjects r = new RuntimeObjects();
        try (MockedStatic<FrameworkUtil> framework = frameworkOf(r)) {
            // Looked up as "SMOKE" although the bundle's name is "smoke", so the name match here
            // ignores case; the container id is the bundle id 7 as a string.
            AlreviaRuntimeObjectContainer container = r.service.getContainer("SMOKE");
            assertNotNull(container);
            assertEquals("7", container.getId());
            // Both objects of bundle 7, sorted because container order is not part of the
            // assertion.
            assertEquals(List.of("c:" + RuntimeObjects.CONNECTOR, "p:" + RuntimeObjects.PROFILE),
                    container.getObjects().stream().map(AlreviaRuntimeObject::getObjectFullId).sorted().collect(Collectors.toList()));
            AlreviaRuntimeObject c = r.service.getRuntimeObject("c:" + RuntimeObjects.CONNECTOR);
            // Bundle 7 is Active by default in the fixture, so c is ACTIVE.
            assertEquals(AlreviaRuntimeObject.ALREVIA_RUNTIME_OBJECT_STATE.ACTIVE, r.service.getObjectState(c));
            // p's relation naming c under "connectors" shows up on c as its first dependency, and
            // its main is the very same p instance the service returns by id.
            assertSame(r.service.getRuntimeObject("p:" + RuntimeObjects.PROFILE), c.getDependsOn().get(0).getMain());
            // g is only referred to by c's USE relation, and no bundle deploys it.
            assertTrue(r.service.getRuntimeObject("g:" + RuntimeObjects.CONNECTION).isGhost());
            // The filter matches object properties: only p has type alrevia.runtime.profile, and
            // getId gives the part of the full id before the colon.
            assertEquals(List.of("p"), r.service.findObjects(FrameworkUtil.createFilter("(type=alrevia.runtime.profile)"))
                    .stream().map(AlreviaRuntimeObject::getId).collect(Collectors.toList()));

            // The fixture reads the states map on each getInfo call, so the change shows without
            // redeploying.
            r.states.put(r.smoke, BundleState.Resolved);
            assertEquals(AlreviaRuntimeObject.ALREVIA_RUNTIME_OBJECT_STATE.INACTIVE, r.service.getObjectState(c));
        }
    }

    @Test
    void objectsOfABundleTheContextDoesNotKnowShareOneContainer() {
        RuntimeObjects r = new RuntimeObjects();
        // Bundle 9 is taken out of the registry's bundle map before its objects are added, so it
        // can't be found by id; both objects must still end up in one shared container.
        Bundle gone = r.bundles.bundle(9, "gone", Map.of("a:x.type", Map.of(), "b:x.type", Map.of()));
        r.bundles.bundles.remove(9L);
        r.bundles.add(gone);
        assertSame(r.service.getContainerForObject("a:x.type"), r.service.getContainerForObject("b:x.type"));
        assertEquals(2, r.service.getContainerForObject("a:x.type").getObjects().size());
    }

    @Test
    void aRemovedBundleTakesItsContainerAlong() {
        RuntimeObjects r = new RuntimeObjects();
        // Removing bundle 7 with its tracked objects drops its container, and the ghost g goes
        // too, since only c referred to it.
        r.bundles.remove(r.smoke, r.smokeObjects);
        assertNull(r.service.getContainer("smoke"));
        assertTrue(r.service.getObjects().isEmpty());
    }

    @Test
    void aGhostThatGetsItsBundleLeavesTheGhostContainer() {
        RuntimeObjects r = new RuntimeObjects();
        // Captured while g is still a ghost, so this is the ghost container.
        AlreviaRuntimeObjectContainer ghosts = r.service.getContainerForObject("g:" + RuntimeObjects.CONNECTION);
        // Bundle 8 now deploys g itself.
        r.bundles.add(r.bundles.bundle(8, "conn", Map.of("g:" + RuntimeObjects.CONNECTION, Map.of())));
        assertFalse(ghosts.getObjects().stream().anyMatch(o -> o.getId().equals("g")));
        // g moves to bundle 8's container, and the old ghost container no longer lists it.
        assertEquals("8", r.service.getContainerForObject("g:" + RuntimeObjects.CONNECTION).getId());
    }
}
