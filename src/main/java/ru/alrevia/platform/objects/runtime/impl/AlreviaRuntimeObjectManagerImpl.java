/*
 * Every public method runs into operate with its operation and mode. operate looks up the object
 * and gets the affected objects from findAffected. It splits them into deployed objects and
 * ghosts, and from the mode decides whether to answer at once or act. To act, it calls apply once
 * per distinct container, in dependency order. apply acts on the local bundle through the bundle
 * context, or passes the request to the Cellar bundle MBean when cluster groups are given;
 * objects, relations and states come fresh from the object service on each call.
 */
package ru.alrevia.platform.objects.runtime.impl;

import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectContainer;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectManager;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectService;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeRelation;

/**
 * Starts, stops and uninstalls an object by acting on its container bundle. Objects the operation
 * reaches through relations are "affected": a start needs the objects it depends on running, a
 * stop or uninstall reaches the objects that depend on it and the objects sharing its container.
 * A plain call answers REQUEST with them, forced applies the operation to them first, soft acts on
 * the object alone. An affected ghost has no container, so a start that needs it is BLOCKED
 * unless soft.
 */
@Component(service = AlreviaRuntimeObjectManager.class, immediate = true)
public class AlreviaRuntimeObjectManagerImpl implements AlreviaRuntimeObjectManager {

    private static final Logger log = LoggerFactory.getLogger(AlreviaRuntimeObjectManagerImpl.class);

    /**
     * PLAIN answers REQUEST when others are affected, FORCED acts on them too, SOFT acts on the
     * object alone.
     */
    protected enum MODE {PLAIN, FORCED, SOFT}

    /**
     * Pattern matching any Cellar bundle MBean, whatever its other key properties.
     */
    static final String CELLAR_BUNDLE_MBEAN = "org.apache.karaf.cellar:type=bundle,*";

    @Reference
    protected volatile AlreviaRuntimeObjectService objectService;

    /**
     * Optional; applyOnGroups uses the platform MBean server while none is bound.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
    protected volatile MBeanServer mbeanServer;

    /**
     * Set on activation; apply finds local bundles by id through it.
     */
    protected BundleContext bundleContext;

    @Activate
    public void activate(ComponentContext componentContext) {
        bundleContext = componentContext.getBundleContext();
    }

    /**
     * The nine public operations differ only in the operation and mode they pass to operate.
     */
    @Override
    public OperationResult start(String objectFullId, List<String> clusterGroups) {
        return operate(objectFullId, clusterGroups, ALREVIA_RUNTIME_OBJECT_OPERATION.START, MODE.PLAIN);
    }

    @Override
    public OperationResult startForced(String objectFullId, List<String> clusterGroups) {
        return operate(objectFullId, clusterGroups, ALREVIA_RUNTIME_OBJECT_OPERATION.START, MODE.FORCED);
    }

    @Override
    public OperationResult startSoft(String objectFullId, List<String> clusterGroups) {
        return operate(objectFullId, clusterGroups, ALREVIA_RUNTIME_OBJECT_OPERATION.START, MODE.SOFT);
    }

    @Override
    public OperationResult stop(String objectFullId, List<String> clusterGroups) {
        return operate(objectFullId, clusterGroups, ALREVIA_RUNTIME_OBJECT_OPERATION.STOP, MODE.PLAIN);
    }

    @Override
    public OperationResult stopForced(String objectFullId, List<String> clusterGroups) {
        return operate(objectFullId, clusterGroups, ALREVIA_RUNTIME_OBJECT_OPERATION.STOP, MODE.FORCED);
    }

    @Override
    public OperationResult stopSoft(String objectFullId, List<String> clusterGroups) {
        return operate(objectFullId, clusterGroups, ALREVIA_RUNTIME_OBJECT_OPERATION.STOP, MODE.SOFT);
    }

    @Override
    public OperationResult uninstall(String objectFullId, List<String> clusterGroups) {
        return operate(objectFullId, clusterGroups, ALREVIA_RUNTIME_OBJECT_OPERATION.UNINSTALL, MODE.PLAIN);
    }

    @Override
    public OperationResult uninstallForced(String objectFullId, List<String> clusterGroups) {
        return operate(objectFullId, clusterGroups, ALREVIA_RUNTIME_OBJECT_OPERATION.UNINSTALL, MODE.FORCED);
    }

    @Override
    public OperationResult uninstallSoft(String objectFullId, List<String> clusterGroups) {
        return operate(objectFullId, clusterGroups, ALREVIA_RUNTIME_OBJECT_OPERATION.UNINSTALL, MODE.SOFT);
    }

    protected OperationResult operate(String objectFullId, List<String> clusterGroups, ALREVIA_RUNTIME_OBJECT_OPERATION operation, MODE mode) {
        AlreviaRuntimeObject object = objectService.getRuntimeObject(objectFullId);
        if (object == null) {
            // FAILED results here carry an empty affected map, since the constructor replaces
            // null.
            return new OperationResult(ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT.FAILED, null, "Object [" + objectFullId + "] not found");
        }
        // A ghost or container-less object has no bundle to act on.
        if (object.isGhost() || object.getContainer() == null) {
            return new OperationResult(ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT.FAILED, null, "Object [" + objectFullId + "] is not deployed");
        }
        // affected objects in the order they must be handled: each after the objects reached through it
        List<AlreviaRuntimeObject> affected = findAffected(object, operation);
        Map<String, ALREVIA_RUNTIME_OBJECT_OPERATION> affectedMap = new LinkedHashMap<>();
        Map<String, ALREVIA_RUNTIME_OBJECT_OPERATION> blocked = new LinkedHashMap<>();
        for (AlreviaRuntimeObject a : affected) {
            // Such objects have no bundle. For START they block; for STOP and UNINSTALL they are
            // left out of the result.
            if (a.isGhost() || a.getContainer() == null) {
                blocked.put(a.getObjectFullId(), operation);
            } else {
                affectedMap.put(a.getObjectFullId(), operation);
            }
        }
        // A soft start goes ahead despite blocked objects and starts only the object itself.
        if (!blocked.isEmpty() && ALREVIA_RUNTIME_OBJECT_OPERATION.START.equals(operation) && !MODE.SOFT.equals(mode)) {
            return new OperationResult(ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT.BLOCKED, blocked, null);
        }
        // Only PLAIN stops here; FORCED and SOFT fall through to act.
        if (!affectedMap.isEmpty() && MODE.PLAIN.equals(mode)) {
            return new OperationResult(ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT.REQUEST, affectedMap, null);
        }
        List<AlreviaRuntimeObject> toApply = new ArrayList<>();
        if (MODE.FORCED.equals(mode)) {
            // Keeps findAffected's order, so what an object needs is handled before it. Blocked
            // objects are excluded.
            affected.stream().filter(a -> affectedMap.containsKey(a.getObjectFullId())).forEach(toApply::add);
        }
        // The requested object is always handled last.
        toApply.add(object);
        Map<String, ALREVIA_RUNTIME_OBJECT_OPERATION> failed = new LinkedHashMap<>();
        String message = null;
        // Container ids already acted on, so several objects in one bundle cause one bundle call.
        List<String> doneContainers = new ArrayList<>();
        for (AlreviaRuntimeObject target : toApply) {
            AlreviaRuntimeObjectContainer container = target.getContainer();
            // objects sharing a container are handled by one bundle operation
            if (container == null || doneContainers.contains(container.getId())) continue;
            try {
                // A failure does not end the loop: later targets are still tried. The container is
                // not marked done, so another object in it tries again.
                apply(container, operation, clusterGroups);
                doneContainers.add(container.getId());
            } catch (Exception e) {
                log.warn("Operation [" + operation + "] on [" + target.getObjectFullId() + "] failed", e);
                failed.put(target.getObjectFullId(), operation);
                // Only the first failure's message is reported; the rest are in the log.
                if (message == null) message = e.getMessage();
            }
        }
        if (!failed.isEmpty()) {
            return new OperationResult(ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT.FAILED, failed, message);
        }
        // DONE comes back with an empty affected map.
        return new OperationResult(ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT.DONE, null, null);
    }

    /**
     * For START the objects the object depends on that are not active; for STOP the active
     * objects depending on it or sharing its container; for UNINSTALL all of those. The search
     * follows relations transitively, and lists each object after the objects reached through it.
     */
    protected List<AlreviaRuntimeObject> findAffected(AlreviaRuntimeObject object, ALREVIA_RUNTIME_OBJECT_OPERATION operation) {
        // START walks relations toward what the object depends on; STOP and UNINSTALL walk toward
        // dependents and colocated objects.
        boolean start = ALREVIA_RUNTIME_OBJECT_OPERATION.START.equals(operation);
        Function<AlreviaRuntimeObject, List<AlreviaRuntimeObject>> next = o -> {
            List<AlreviaRuntimeObject> result = new ArrayList<>();
            if (start) {
                for (AlreviaRuntimeRelation r : o.getDependsOn()) result.add(r.getMain());
            } else {
                for (AlreviaRuntimeRelation r : o.getDependents()) result.add(r.getDependent());
                result.addAll(o.getColocatedObjects());
            }
            return result;
        };
        // Marked when pushed, so each object is visited once even in cyclic relations.
        List<String> seen = new ArrayList<>();
        seen.add(object.getObjectFullId());
        List<AlreviaRuntimeObject> found = new ArrayList<>();
        // Used as a stack: push and peek work at the head, giving a depth-first walk.
        Deque<AlreviaRuntimeObject> queue = new ArrayDeque<>();
        queue.add(object);
        while (!queue.isEmpty()) {
            AlreviaRuntimeObject child = null;
            // Descends into the first unseen neighbour of the top object; null neighbours are
            // skipped.
            for (AlreviaRuntimeObject c : next.apply(queue.peek())) {
                if (c == null || seen.contains(c.getObjectFullId())) continue;
                child = c;
                break;
            }
            if (child != null) {
                seen.add(child.getObjectFullId());
                queue.push(child);
                continue;
            }
            // The top has no unseen neighbours left, so it is finished and recorded after
            // everything reached through it. For A needs B and B needs C, starting A pushes B then
            // C, pops C first, then B, giving [C, B].
            AlreviaRuntimeObject o = queue.pop();
            // The starting object is never listed as affected.
            if (o == object) continue;
            AlreviaRuntimeObject.ALREVIA_RUNTIME_OBJECT_STATE state = objectService.getObjectState(o);
            boolean active = AlreviaRuntimeObject.ALREVIA_RUNTIME_OBJECT_STATE.ACTIVE.equals(state);
            // && binds before ||: for STOP an object is listed when active; for UNINSTALL when
            // active or not a ghost. For START it is listed when not ACTIVE, including UNKNOWN.
            if (start ? !active : (active || ALREVIA_RUNTIME_OBJECT_OPERATION.UNINSTALL.equals(operation) && !o.isGhost())) {
                found.add(o);
            }
        }
        return found;
    }

    /**
     * Acts on the container's bundle on this node, or in the cluster groups when given.
     */
    protected void apply(AlreviaRuntimeObjectContainer container, ALREVIA_RUNTIME_OBJECT_OPERATION operation, List<String> clusterGroups) throws Exception {
        // A null or empty group list means this node.
        if (clusterGroups != null && !clusterGroups.isEmpty()) {
            applyOnGroups(container, operation, clusterGroups);
            return;
        }
        // The container id is the bundle id in decimal. A non-numeric id throws
        // NumberFormatException, which operate reports as FAILED.
        Bundle bundle = bundleContext.getBundle(Long.parseLong(container.getId()));
        if (bundle == null) throw new IllegalStateException("Bundle [" + container.getId() + "] not found");
        // BundleException from start, stop or uninstall goes up to operate, which records the
        // object as failed.
        switch (operation) {
            case START:
                bundle.start();
                break;
            case STOP:
                bundle.stop();
                break;
            case UNINSTALL:
                bundle.uninstall();
                break;
        }
    }

    /**
     * Through the Cellar bundle MBean: the bundle, by symbolic name and version, in each group.
     */
    protected void applyOnGroups(AlreviaRuntimeObjectContainer container, ALREVIA_RUNTIME_OBJECT_OPERATION operation, List<String> clusterGroups) throws Exception {
        MBeanServer server = mbeanServer != null ? mbeanServer : ManagementFactory.getPlatformMBeanServer();
        // When several MBeans match, only the first returned is used for every group.
        Set<ObjectName> names = server.queryNames(new ObjectName(CELLAR_BUNDLE_MBEAN), null);
        if (names.isEmpty()) throw new IllegalStateException("Cluster groups are not available: no Cellar bundle MBean");
        // Name "com.example.a" with version "1.0.0" gives "com.example.a/1.0.0".
        String bundle = container.getName() + "/" + container.getVersion();
        for (String group : clusterGroups) {
            // The lower-cased operation name gives the MBean operation "start", "stop" or
            // "uninstall", called with group and bundle. A failure in one group skips the
            // remaining groups.
            server.invoke(names.iterator().next(), operation.name().toLowerCase(), new Object[]{group, bundle},
                    new String[]{String.class.getName(), String.class.getName()});
        }
    }
}
