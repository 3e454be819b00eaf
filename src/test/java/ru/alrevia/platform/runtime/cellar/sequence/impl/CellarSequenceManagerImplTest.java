/*
 * Checks that a sequenced proxy of the Cellar features MBean records feature changes into a named
 * sequence instead of sending them, and that producing the sequence later hands the whole sequence
 * event to the event producer. setUp wires a Services helper to a mocked cluster manager whose
 * maps live in plain HashMaps, a group manager that finds only one group, and a configuration
 * admin whose Configuration-returning calls all yield one mock carrying wildcard outbound feature
 * lists. It then seeds that group's cluster feature map with one uninstalled feature, which the
 * tests read back to see the proxy's effect on cluster state.
 */
package ru.alrevia.platform.runtime.cellar.sequence.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.karaf.cellar.core.ClusterManager;
import org.apache.karaf.cellar.core.Group;
import org.apache.karaf.cellar.core.GroupManager;
import org.apache.karaf.cellar.core.event.EventProducer;
import org.apache.karaf.cellar.features.ClusterFeaturesEvent;
import org.apache.karaf.cellar.features.FeatureState;
import org.apache.karaf.cellar.features.management.CellarFeaturesMBean;
import org.apache.karaf.features.FeatureEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import ru.alrevia.platform.runtime.cellar.helper.Services;
import ru.alrevia.platform.runtime.cellar.sequence.CellarSequenceEvent;
import ru.alrevia.platform.runtime.cellar.sequence.CellarSequenceItemEvent;

class CellarSequenceManagerImplTest {

    Services services = new Services();
    /**
     * Backing store for every cluster map the mocked ClusterManager hands out, keyed by map name,
     * so the tests can inspect what the code under test wrote.
     */
    Map<String, Map<Object, Object>> clusterMaps = new HashMap<>();
    CellarSequenceManagerImpl manager = new CellarSequenceManagerImpl();

    @BeforeEach
    void setUp() {
        ClusterManager clusterManager = mock(ClusterManager.class);
        // Returns the same HashMap for the same name on each call and creates it on first use; a
        // fresh map per call would lose the seeded feature and any change made to it.
        when(clusterManager.getMap(anyString())).thenAnswer(i -> clusterMaps.computeIfAbsent(i.getArgument(0), k -> new HashMap<>()));
        GroupManager groupManager = mock(GroupManager.class);
        when(groupManager.findGroupByName("alrevia")).thenReturn(new Group("alrevia"));
        services.clusterManager = clusterManager;
        services.groupManager = groupManager;
        Configuration groups = mock(Configuration.class);
        // The outbound whitelist of * admits any feature name, so the feature used below is not
        // filtered out before it is recorded.
        when(groups.getProperties()).thenReturn(new Hashtable<>(Map.of("alrevia.feature.whitelist.outbound", "*", "alrevia.feature.blacklist.outbound", "none")));
        // The default answer returns the groups mock from any ConfigurationAdmin method whose
        // return type is Configuration and null from every other method, so no per-PID stubbing is
        // needed.
        services.configurationAdmin = mock(ConfigurationAdmin.class,
                i -> i.getMethod().getReturnType() == Configuration.class ? groups : null);
        // Called only after all three service fields are assigned; tearDown undoes it with
        // deactivate.
        services.activate();
        manager.eventProducer = mock(EventProducer.class);

        FeatureState state = new FeatureState();
        state.setName("a.b.app");
        state.setVersion("1.0.0");
        state.setInstalled(false);
        // The key is name/version, and installed=false gives the first test a state change to
        // detect.
        clusterMaps.computeIfAbsent("org.apache.karaf.cellar.features.alrevia", k -> new HashMap<>()).put("a.b.app/1.0.0", state);
    }

    @AfterEach
    void tearDown() {
        services.deactivate();
    }

    @Test
    void sequencedFeatureInstallIsRecordedThenProducedAsOneEvent() throws Exception {
        CellarFeaturesMBean helper = manager.getSequencedHelper("seq-1", CellarFeaturesMBean.class);
        helper.installFeature("alrevia", "a.b.app", "1.0.0", true, false, false, true);

        // Recording must not send anything; produce is expected only after produceSequence.
        verify(manager.eventProducer, never()).produce(any());
        List<CellarSequenceItemEvent> items = manager.getSequence("seq-1").getEvent().getSequence();
        assertEquals(1, items.size());
        ClusterFeaturesEvent event = (ClusterFeaturesEvent) items.get(0).getEvent();
        assertEquals(FeatureEvent.EventType.FeatureInstalled, event.getType());
        assertEquals("alrevia", event.getSourceGroup().getName());
        // The cluster map is already updated at record time: the seeded state has flipped to
        // installed.
        assertTrue(((FeatureState) clusterMaps.get("org.apache.karaf.cellar.features.alrevia").get("a.b.app/1.0.0")).getInstalled());

        manager.produceSequence("seq-1");
        // Mockito matches the argument by equality, so produce must receive the event the sequence
        // holds.
        verify(manager.eventProducer).produce(manager.getSequence("seq-1").getEvent());
        assertTrue(manager.getSequence("seq-1").getEvent() instanceof CellarSequenceEvent);
    }

    @Test
    void unknownFeatureOrGroupIsRefusedAndNothingRecorded() {
        CellarFeaturesMBean helper = manager.getSequencedHelper("seq-2", CellarFeaturesMBean.class);

        // The name other has no entry in the group's feature map, so the install is refused.
        assertThrows(IllegalArgumentException.class, () -> helper.installFeature("alrevia", "other", null, false, false, false, false));
        // The mock finds no group called nowhere, since unstubbed findGroupByName calls return
        // Mockito's default null.
        assertThrows(IllegalArgumentException.class, () -> helper.uninstallFeature("nowhere", "a.b.app", null, false));
        // Refused calls add no item to the sequence and leave the seeded cluster state
        // uninstalled.
        assertTrue(manager.getSequence("seq-2").getEvent().getSequence().isEmpty());
        assertFalse(((FeatureState) clusterMaps.get("org.apache.karaf.cellar.features.alrevia").get("a.b.app/1.0.0")).getInstalled());
    }
}
