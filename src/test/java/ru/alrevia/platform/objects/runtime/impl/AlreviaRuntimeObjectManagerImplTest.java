/*
 * Checks how the runtime object manager chooses between acting, asking and refusing when it starts
 * or stops objects of the RuntimeObjects fixture. Each test builds a fresh fixture and gets an
 * activated manager from manager(). The calls then run inside the FrameworkUtil mock from
 * frameworkOf, so any code that looks up its bundle through FrameworkUtil reaches the fixture's
 * bundle context. Local bundle effects are checked on the smoke bundle mock. Cellar group effects
 * are checked through a probe MBean on the platform MBean server, which is unregistered at the
 * end. The last test calls findAffected directly on mocked objects to pin the dependency order.
 */
package ru.alrevia.platform.objects.runtime.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.karaf.bundle.core.BundleState;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.ComponentContext;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectManager;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectManager.ALREVIA_RUNTIME_OBJECT_OPERATION;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectManager.ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectManager.OperationResult;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectService;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeRelation;

public class AlreviaRuntimeObjectManagerImplTest {

    /**
     * Public and static so the shell command tests can drive the same fixture. The manager gets
     * the fixture's service and is activated with a mocked ComponentContext whose bundle context
     * is the fixture registry's, the same one the service was activated with.
     */
    public static AlreviaRuntimeObjectManagerImpl manager(RuntimeObjects r) {
        AlreviaRuntimeObjectManagerImpl manager = new AlreviaRuntimeObjectManagerImpl();
        manager.objectService = r.service;
        ComponentContext componentContext = org.mockito.Mockito.mock(ComponentContext.class);
        org.mockito.Mockito.when(componentContext.getBundleContext()).thenReturn(r.bundles.context);
        manager.activate(componentContext);
        return manager;
    }

    @Test
    void stopAsksForTheColocatedObjectsThenForcedStopsTheBundleOnce() throws Exception {
        RuntimeObjects r = new RuntimeObjects();
        AlreviaRuntimeObjectManager manager = manager(r);
        try (MockedStatic<FrameworkUtil> framework = AlreviaRuntimeObjectServiceImplTest.frameworkOf(r)) {
            // c and p both live in bundle 7, and p's AGGREGATION relation makes it c's parent, so
            // stopping c's bundle would take p down too; a plain stop therefore only returns
            // REQUEST naming p with STOP and leaves the bundle alone.
            OperationResult request = manager.stop("c:" + RuntimeObjects.CONNECTOR);
            assertEquals(ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT.REQUEST, request.getResult());
            assertEquals(Map.of("p:" + RuntimeObjects.PROFILE, ALREVIA_RUNTIME_OBJECT_OPERATION.STOP), request.getAffected());
            verify(r.smoke, never()).stop();

            // The forced variant acts despite p: it stops the shared bundle exactly once and
            // reports DONE.
            assertEquals(ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT.DONE, manager.stopForced("c:" + RuntimeObjects.CONNECTOR).getResult());
            verify(r.smoke, times(1)).stop();
        }
    }

    @Test
    void startIsBlockedByAMissingDependencyUnlessSoft() throws Exception {
        RuntimeObjects r = new RuntimeObjects();
        AlreviaRuntimeObjectManager manager = manager(r);
        try (MockedStatic<FrameworkUtil> framework = AlreviaRuntimeObjectServiceImplTest.frameworkOf(r)) {
            // Marking smoke Resolved makes its objects inactive, so a start has real work to do.
            r.states.put(r.smoke, BundleState.Resolved);
            // c uses g, which no bundle deploys; even startForced refuses with BLOCKED, names g
            // with the START it would need and leaves the bundle untouched.
            OperationResult blocked = manager.startForced("c:" + RuntimeObjects.CONNECTOR);
            assertEquals(ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT.BLOCKED, blocked.getResult());
            assertEquals(Map.of("g:" + RuntimeObjects.CONNECTION, ALREVIA_RUNTIME_OBJECT_OPERATION.START), blocked.getAffected());
            verify(r.smoke, never()).start();

            // startSoft tolerates the missing dependency and starts smoke once.
            assertEquals(ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT.DONE, manager.startSoft("c:" + RuntimeObjects.CONNECTOR).getResult());
            verify(r.smoke, times(1)).start();
        }
    }

    /**
     * Standard MBean interface for the probe; its start(group, bundle) operation records what the
     * manager asks Cellar to start.
     */
    public interface CellarBundleProbeMBean {
        void start(String group, String bundle);
    }

    @Test
    void groupsGoThroughTheCellarBundleMBean() throws Exception {
        RuntimeObjects r = new RuntimeObjects();
        AlreviaRuntimeObjectManager manager = manager(r);
        List<String> calls = new ArrayList<>();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Registered only after the first call below, so that call runs with no such MBean
        // present.
        ObjectName name = new ObjectName("org.apache.karaf.cellar:type=bundle,name=test");
        try (MockedStatic<FrameworkUtil> framework = AlreviaRuntimeObjectServiceImplTest.frameworkOf(r)) {
            r.states.put(r.smoke, BundleState.Resolved);
            // With a group list but no Cellar MBean yet, the start fails and still reports p with
            // START.
            OperationResult noCellar = manager.startSoft("p:" + RuntimeObjects.PROFILE, List.of("g1"));
            assertEquals(ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT.FAILED, noCellar.getResult());
            assertEquals(Map.of("p:" + RuntimeObjects.PROFILE, ALREVIA_RUNTIME_OBJECT_OPERATION.START), noCellar.getAffected());

            // The probe turns each invocation into "group bundle" appended to calls.
            server.registerMBean(new StandardMBean((CellarBundleProbeMBean) (group, bundle) -> calls.add(group + " " + bundle), CellarBundleProbeMBean.class), name);
            assertEquals(ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT.DONE, manager.start("p:" + RuntimeObjects.PROFILE, List.of("g1", "g2")).getResult());
            // One call per group in list order, naming the bundle as name/version: "smoke" from
            // the bundle and "1.0.0" from the mocked BundleInfo.
            assertEquals(List.of("g1 smoke/1.0.0", "g2 smoke/1.0.0"), calls);
            // Group starts go only through Cellar; the local bundle is not started.
            verify(r.smoke, never()).start();
        } finally {
            // The platform MBean server is shared by the whole JVM, so the probe is removed even
            // when an assertion fails, and a later run can register the same name again.
            if (server.isRegistered(name)) server.unregisterMBean(name);
        }
    }

    @Test
    void unknownOrGhostObjectsFail() {
        RuntimeObjects r = new RuntimeObjects();
        AlreviaRuntimeObjectManager manager = manager(r);
        // No object has the full id "nope:x".
        assertEquals(ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT.FAILED, manager.uninstall("nope:x").getResult());
        // g exists only as a ghost known from c's USE relation, so there is nothing to start and
        // the message says it is not deployed.
        OperationResult ghost = manager.start("g:" + RuntimeObjects.CONNECTION);
        assertEquals(ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT.FAILED, ghost.getResult());
        assertEquals("Object [g:" + RuntimeObjects.CONNECTION + "] is not deployed", ghost.getMessage());
    }

    /**
     * A relation mock whose getMain returns the target; its other methods keep Mockito defaults.
     */
    static AlreviaRuntimeRelation dependsOn(AlreviaRuntimeObject target) {
        AlreviaRuntimeRelation relation = mock(AlreviaRuntimeRelation.class);
        when(relation.getMain()).thenReturn(target);
        return relation;
    }

    @Test
    void startListsEachDependencyBeforeWhatDependsOnIt() {
        // Built without activation; the service mock is never stubbed.
        AlreviaRuntimeObjectManagerImpl manager = new AlreviaRuntimeObjectManagerImpl();
        manager.objectService = mock(AlreviaRuntimeObjectService.class);
        AlreviaRuntimeObject a = mock(AlreviaRuntimeObject.class);
        AlreviaRuntimeObject b = mock(AlreviaRuntimeObject.class);
        AlreviaRuntimeObject c = mock(AlreviaRuntimeObject.class);
        when(a.getObjectFullId()).thenReturn("a:t");
        when(b.getObjectFullId()).thenReturn("b:t");
        when(c.getObjectFullId()).thenReturn("c:t");
        // a needs b and c, and c needs b: b must start first
        List<AlreviaRuntimeRelation> aDeps = List.of(dependsOn(b), dependsOn(c));
        List<AlreviaRuntimeRelation> cDeps = List.of(dependsOn(b));
        when(a.getDependsOn()).thenReturn(aDeps);
        when(c.getDependsOn()).thenReturn(cDeps);
        // Worked order: a's dependencies are b and c, c's is b, and b's unstubbed getDependsOn
        // returns Mockito's empty list. b appears once and ahead of c, and a itself is not in the
        // result.
        assertEquals(List.of(b, c), manager.findAffected(a, ALREVIA_RUNTIME_OBJECT_OPERATION.START));
    }
}
