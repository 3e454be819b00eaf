/*
 * Keeps a registry of objects declared by bundles whose manifest carries the generated-objects
 * header, keyed by "id:type". activate opens a bundle tracker, and both its customizer and the
 * customizer's listener receive this service. addObjects and removeObjects are the public entry
 * points that change the registry. Adding merges or inserts each object, wires its relations with
 * ghost placeholders for unknown targets, and fires events. Removing drops objects or turns them
 * into ghosts, then prunes the ghosts that nothing real still holds.
 */
package ru.alrevia.platform.base.objects.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.util.tracker.BundleTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.base.objects.AlreviaObjectService;
import ru.alrevia.platform.base.objects.AlreviaObjectServiceListener;
import ru.alrevia.platform.base.objects.service.tracker.TrackedAlreviaObjectCustomizer;
import ru.alrevia.platform.base.objects.service.tracker.TrackedAlreviaObjectCustomizerListener;
import ru.alrevia.platform.base.support.osgi.tracker.BundleTrackerUtils;
import ru.alrevia.platform.base.support.osgi.tracker.filter.BundleHeaderFilter;

@Component(
        service = AlreviaObjectService.class,
        immediate = true
)
public class AlreviaObjectServiceImpl implements AlreviaObjectService {

    private static final Logger log = LoggerFactory.getLogger(AlreviaObjectServiceImpl.class);

    /**
     * Taken from the component context on activation; it is null before then.
     */
    protected BundleContext bundleContext;

    /**
     * Rebuilt on every activation; activate closes any earlier instance first, so two trackers
     * never run at once.
     */
    protected BundleTracker< List<TrackedAlreviaObject> > objectTracker;
    /**
     * Holds real objects and ghosts alike. It is null until activate, which replaces it with an
     * empty map each time.
     */
    protected Map<String, TrackedAlreviaObject> trackedObjects;
    /**
     * Guards each object's insert, relation wiring and event in addObjects, inside the instance
     * monitor already held there.
     */
    protected Object trackedObjectsLock = new Object();
    /**
     * Copy-on-write, so the notify loops walk a snapshot even if listeners change during an event.
     */
    protected List<AlreviaObjectServiceListener> listeners;

    public AlreviaObjectServiceImpl() {
        listeners = new CopyOnWriteArrayList<>();
    }

    @Activate
    public void activate(ComponentContext componentContext) {
        bundleContext = componentContext.getBundleContext();
        if (objectTracker != null) {
            objectTracker.close();
        }
        trackedObjects = new ConcurrentHashMap<>();
        openTracker();
    }

    @Deactivate
    public void deactivate(ComponentContext componentContext) {
        objectTracker.close();
    }

    @Override
    public List<AlreviaObject> getObjects() {
        // Copies the current values into a new list, so the caller gets a snapshot and cannot
        // change the registry through it.
        return acquireTrackedObjects().values().stream().collect(Collectors.toList());
    }

    @Override
    public AlreviaObject findObject(String objectId, String objectType) {
        return acquireTrackedObjects().get(getFullId(objectId, objectType));
    }

    /**
     * Example: ("r1", "t") gives "r1:t". This must match AlreviaObject.getObjectFullId, because
     * removal of ghosts uses that value as the key.
     */
    protected String getFullId(String objectId, String objectType) {
        return objectId + ":" + objectType;
    }

    protected String getFullId(TrackedAlreviaObject alreviaObject) {
        return getFullId(
                alreviaObject.getId(),
                alreviaObject.getType()
        );
    }

    protected void openTracker() {
        // Matches bundles carrying the generated-objects header in any of the three states OR-ed
        // into the mask.
        objectTracker = BundleTrackerUtils.createBuilder()
                .addFilter(
                        new BundleHeaderFilter()
                                .header(AlreviaObject.HEADERS.GENERATED_OBJECTS)
                )
                .customizer(
                        new TrackedAlreviaObjectCustomizer(this)
                                .listener(new TrackedAlreviaObjectCustomizerListener(this))
                )
                .bundleState(Bundle.ACTIVE|Bundle.RESOLVED|Bundle.INSTALLED)
                .get();
        // An opened BundleTracker starts handling bundles already in a matching state, so objects
        // can arrive during this call.
        objectTracker.open();
    }

    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void addListener(AlreviaObjectServiceListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(AlreviaObjectServiceListener listener) {
        this.listeners.remove(listener);
    }

    protected synchronized Map<String, TrackedAlreviaObject> acquireTrackedObjects() {
        return trackedObjects;
    }

    /**
     * Each object is inserted or merged first, then its relations are wired, and only then is the
     * event fired, so listeners see the relations in place. Example: a ghost "r1:t" made earlier
     * as a relation target is merged here when its own declaration arrives, so it fires
     * objectModified, not objectAdded.
     */
    public synchronized void addObjects(List<TrackedAlreviaObject> objects) {
            for (TrackedAlreviaObject object : objects) {
                synchronized (trackedObjectsLock) {
                    boolean isModified = false;
                    // Starts as the incoming object and becomes the registered instance after a
                    // merge, so relations attach to the object that stays in the map.
                    TrackedAlreviaObject existing = object;
                    String fullId = getFullId(object.getId(), object.getType());
                    if (acquireTrackedObjects().containsKey(fullId)) {
                        updateObject(acquireTrackedObjects().get(fullId), object);
                        existing = acquireTrackedObjects().get(fullId);
                        isModified = true;
                    } else {
                        acquireTrackedObjects().put(fullId, object);
                    }

                    List<TrackedAlreviaObject.RelationDescriptor> relations = object.getRelationDescriptors();
                    for (TrackedAlreviaObject.RelationDescriptor relationDescriptor : relations) {
                        // An untracked target is registered as a ghost and announced with
                        // objectAdded before the relation is made.
                        TrackedAlreviaObject targetByDescriptorObject = getOrCreateObject(
                                relationDescriptor.targetId,
                                relationDescriptor.targetType
                        );
                        // An inverse descriptor swaps direction: if A declares an inverse relation
                        // to B, then B.relation(A, descriptor) is called.
                        TrackedAlreviaObject relationSource =
                                relationDescriptor.relationInverse ?
                                        targetByDescriptorObject : existing;
                        TrackedAlreviaObject relationTarget =
                                relationDescriptor.relationInverse ?
                                        existing : targetByDescriptorObject;
                        relationSource.relation(relationTarget, relationDescriptor);
                    }

                    if (isModified) {
                        notifyModified(acquireTrackedObjects().get(fullId));
                    } else {
                        notifyAdded(acquireTrackedObjects().get(fullId));
                    }

                }
            }
    }

    /**
     * The monitor is reentrant, so the call from addObjects does not block. Returns the existing
     * entry or a new ghost.
     */
    protected synchronized TrackedAlreviaObject getOrCreateObject(String objectId, String objectType) {
        String fullId = getFullId(objectId, objectType);
        if (!acquireTrackedObjects().containsKey(fullId)) {
            // unknown relation target is registered as a ghost until its own bundle appears
            TrackedAlreviaObject ghost = TrackedAlreviaObject.create(null, objectId, objectType);
            ghost.makeGhost();
            acquireTrackedObjects().computeIfAbsent(
                    fullId,
                    k -> ghost
            );
            notifyAdded(ghost);
        }
        return acquireTrackedObjects().get(fullId);
    }

    /**
     * Descriptors are merged by the key "name:group", and the new object's entry wins on a clash.
     * Example: existing ("parent","g") and ("uses","x") merged with new ("parent","g") keep the
     * new parent and the old uses. The list follows HashMap order and is set after updateFrom.
     */
    protected void updateObject(TrackedAlreviaObject existing, TrackedAlreviaObject newOne) {
        Map<String, TrackedAlreviaObject.RelationDescriptor> relationDescriptors = new HashMap<>();
        existing.getRelationDescriptors().stream().forEach(
                rd -> relationDescriptors.put(rd.relationName + ":" + rd.relationGroup, rd)
        );
        newOne.getRelationDescriptors().stream().forEach(
                rd -> relationDescriptors.put(rd.relationName + ":" + rd.relationGroup, rd)
        );
        existing.updateFrom(newOne);
        existing.setRelationDescriptors(
                relationDescriptors.values().stream().collect(Collectors.toList())
        );
        existing.unmakeGhost();
    }

    /**
     * An object nothing relates to is removed and announced. One that is still related is emptied
     * and turned into a ghost, keeping its identity so that relations still point at it. Unknown
     * objects are skipped.
     */
    public synchronized void removeObjects(List<TrackedAlreviaObject> objects) {
        for (TrackedAlreviaObject object : objects) {
            String fullId = getFullId(object.getId(), object.getType());
            TrackedAlreviaObject realObject = acquireTrackedObjects().get(getFullId(object));
            if (realObject==null) continue;
            if (!realObject.hasRelations()) {
                // not used by other parts: just remove it
                acquireTrackedObjects().remove(fullId);
                notifyRemoved(realObject);
            } else {
                realObject.clear();
                realObject.makeGhost();
            }
        }
        // Runs once per batch, so ghosts made above are pruned too when nothing real holds them.
        clearGhosts();
    }

    /**
     * A ghost survives a pass if a real object holds it through one of the two relation checks
     * below; otherwise it is removed and announced. Removing one ghost can leave another without a
     * holder, which is why the passes repeat.
     */
    protected void clearGhosts() {
        List<TrackedAlreviaObject> ghosts = new ArrayList<>(
                acquireTrackedObjects().values().stream()
                        .filter(obj -> obj.isGhost)
                        .collect(Collectors.toList())
        );
        List<TrackedAlreviaObject> ghostsToRemove = new ArrayList<>();
        // The value -1 forces at least one pass. Example: with three ghosts, the first pass drops
        // one, so size 2 differs from 3 and another pass runs; if that pass drops none, the size
        // stays 2 and the loop ends.
        int currentSize = -1;
        // repeat until a pass removes no more ghosts
        while (currentSize != ghosts.size()) {
            currentSize = ghosts.size();
            ghostsToRemove.clear();
            for (TrackedAlreviaObject ghost : ghosts) {
                // Related objects are re-read from the registry by full id, so a relation whose
                // other end is unregistered or still a ghost does not keep this ghost.
                List<TrackedAlreviaObject> relatedObjects = ghost.getRelations().stream()
                        .filter(rel -> !rel.isDefinedInSource()) // only refs NOT from source...

                        .filter(
                                rel ->
                                        AlreviaObject.OBJECT_RELATION.AGGREGATION.equals(rel.getType()) ||
                                        AlreviaObject.OBJECT_RELATION.COMPOSITION.equals(rel.getType())
                        )

                        .map(rel -> acquireTrackedObjects().get(rel.getTarget().getObjectFullId()))
                        .filter(obj -> obj!=null)
                        .filter(obj -> !obj.isGhost())
                        .collect(Collectors.toList());
                if (!relatedObjects.isEmpty()) {
                    continue;
                }
                relatedObjects = ghost.getIncomingRelations().stream()
                        .filter(rel -> rel.isDefinedInSource()) // only refs from source...

                        .filter(
                                rel ->
                                        AlreviaObject.OBJECT_RELATION.DEPENDENCY.equals(rel.getType()) ||
                                                AlreviaObject.OBJECT_RELATION.USE.equals(rel.getType())
                        )

                        .map(rel -> acquireTrackedObjects().get(rel.getSource().getObjectFullId()))
                        .filter(obj -> obj!=null)
                        .filter(obj -> !obj.isGhost())
                        .collect(Collectors.toList());
                if (!relatedObjects.isEmpty()) {
                    continue;
                }
                ghostsToRemove.add(ghost);
            }

            for (TrackedAlreviaObject ghost : ghostsToRemove) {
                ghosts.remove(ghost);
                acquireTrackedObjects().remove(ghost.getObjectFullId());
                notifyRemoved(ghost);
            }
        }
    }

    /**
     * Listeners run synchronously in the caller's thread while its locks are held. An exception
     * from one skips the rest and propagates to the caller.
     */
    protected void notifyAdded(TrackedAlreviaObject object) {
        for (AlreviaObjectServiceListener listener : listeners) {
            listener.objectAdded(object);
        }
    }

    protected void notifyModified(TrackedAlreviaObject object) {
        for (AlreviaObjectServiceListener listener : listeners) {
            listener.objectModified(object);
        }
    }

    protected void notifyRemoved(TrackedAlreviaObject object) {
        for (AlreviaObjectServiceListener listener : listeners) {
            listener.objectRemoved(object);
        }
    }

}
