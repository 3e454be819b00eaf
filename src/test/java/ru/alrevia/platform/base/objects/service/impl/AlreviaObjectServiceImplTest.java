/*
 * Tests an object service that is fed mocked bundles whose manifests declare objects and the
 * relations between them. When a relation points at an object that no bundle declares, the service
 * creates a ghost for it. A bundle that declares that object later fills the ghost in place
 * instead of replacing it. Removing a bundle drops the objects it declared, and also clears a
 * ghost that no object uses any more.
 */
package ru.alrevia.platform.base.objects.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.base.objects.AlreviaObjectServiceListener;

class AlreviaObjectServiceImplTest {

    /**
     * These namespaces double as object types; findObject looks an object up by id together with
     * one of them.
     */
    static final String PROFILE = "alrevia.runtime.profile";
    static final String CONNECTOR = "alrevia.runtime.connector";
    static final String CONNECTION = "alrevia.runtime.connection";

    /** p owns c; c uses g, which no bundle declares. */
    static Map<String, Map<String, Object>> profileAndConnector() {
        Map<String, Map<String, Object>> objects = new LinkedHashMap<>();
        // A relation is written as target id, target type, a third part and the kind, separated by
        // colons. p gives its relation as a list and c gives a single string, so the test covers
        // both forms.
        objects.put("p:" + PROFILE, Map.of("displayName", "P", "relation", List.of("c:" + CONNECTOR + ":connectors:AGGREGATION")));
        objects.put("c:" + CONNECTOR, Map.of("displayName", "C", "relation", "g:" + CONNECTION + ":connection:USE"));
        return objects;
    }

    @Test
    void bundleObjectsAreRegisteredWithRelationsAndAGhostForTheMissingTarget() {
        ObjectBundles b = new ObjectBundles();
        List<String> added = new ArrayList<>();
        // The listener records the full id of every added object, so the test can check that the
        // ghost is announced like a declared object.
        b.service.addListener(new AlreviaObjectServiceListener() {
            public void objectAdded(AlreviaObject o) { added.add(o.getObjectFullId()); }
            public void objectModified(AlreviaObject o) { }
            public void objectRemoved(AlreviaObject o) { }
        });
        b.add(b.bundle(7, "smoke", profileAndConnector()));

        // Three objects: p, c and the ghost g.
        assertEquals(3, b.service.getObjects().size());
        AlreviaObject c = b.service.findObject("c", CONNECTOR);
        assertEquals("C", c.getDisplayName());
        // The factory id comes from the bundle's configuration header, which ObjectBundles builds
        // as f- followed by the object id.
        assertEquals("f-c", c.getFactoryId());
        assertEquals(7, c.getBundleInfo().getBundleId());
        assertTrue(c.isProvided());
        AlreviaObject g = b.service.findObject("g", CONNECTION);
        assertTrue(g.isGhost());
        // c's USE relation points at the very ghost instance, and p's AGGREGATION relation shows
        // up on c as an incoming relation whose source is p.
        assertSame(g, c.getRelations().get(0).getTarget());
        assertEquals(AlreviaObject.OBJECT_RELATION.AGGREGATION, c.getIncomingRelations().get(0).getType());
        assertSame(b.service.findObject("p", PROFILE), c.getIncomingRelations().get(0).getSource());
        assertTrue(added.contains("g:" + CONNECTION));
    }

    @Test
    void ghostIsFilledInPlaceAndObjectsGoWithTheirBundle() {
        ObjectBundles b = new ObjectBundles();
        Bundle first = b.bundle(7, "smoke", profileAndConnector());
        List<TrackedAlreviaObject> firstObjects = b.add(first);
        AlreviaObject ghost = b.service.findObject("g", CONNECTION);

        // Bundle 8 declares g, and the existing ghost object is updated in place, so references
        // taken earlier stay valid.
        b.add(b.bundle(8, "conn", Map.of("g:" + CONNECTION, Map.of("displayName", "G"))));
        assertSame(ghost, b.service.findObject("g", CONNECTION));
        assertFalse(ghost.isGhost());
        assertEquals(8, ghost.getBundleInfo().getBundleId());

        // Removing bundle 7 takes p and c with it. g survives because bundle 8 declares it, which
        // leaves one object.
        b.remove(first, firstObjects);
        assertNull(b.service.findObject("p", PROFILE));
        assertNull(b.service.findObject("c", CONNECTOR));
        assertEquals(1, b.service.getObjects().size());
    }

    @Test
    void aGhostNoLongerUsedIsCleared() {
        ObjectBundles b = new ObjectBundles();
        Bundle first = b.bundle(7, "smoke", profileAndConnector());
        // After the same bundle is added and removed, nothing is left: p and c go with the bundle,
        // and g, used only by c, is cleared.
        b.remove(first, b.add(first));
        assertTrue(b.service.getObjects().isEmpty());
    }
}
