/*
 * Holds a container's runtime objects keyed by full object id and derives neighbouring containers
 * from those objects' relations. The add and remove methods change the map under objectsLock and
 * then replace a volatile list cache, so getObjects reads without locking. Each relation query
 * copies the map under the lock and follows either subordinating or DEPENDENCY relations to the
 * object at the other end. It maps that object to its container through the runtime object service
 * singleton, drops nulls and this container by id, and returns the distinct results.
 */
package ru.alrevia.platform.objects.runtime.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectContainer;

public abstract class AlreviaRuntimeObjectContainerImpl
    implements AlreviaRuntimeObjectContainer {

    private static final Logger log = LoggerFactory.getLogger(AlreviaRuntimeObjectContainerImpl.class);

    String id;

    String name;

    /**
     * Keyed by getObjectFullId, so adding a second object with the same full id replaces the
     * first. Guarded by objectsLock.
     */
    Map<String, AlreviaRuntimeObjectImpl> objects = new HashMap<>();

    /**
     * Rebuilt on every add and remove, and volatile so that readers of getObjects see the latest
     * list without taking the lock.
     */
    volatile List<AlreviaRuntimeObject> objectsCache = new ArrayList<>();

    /**
     * Guards the objects map and every rebuild of objectsCache.
     */
    Object objectsLock = new Object();

    /**
     * The id becomes the bundle id as a decimal string, so bundle 42 gives id "42", and the name
     * becomes the bundle's symbolic name.
     */
    public void bundle(Bundle bundle){
        setId(""+bundle.getBundleId());
        setName(bundle.getSymbolicName());
    }

    /**
     * Looks up the context of this class's bundle before delegating, so the overload only uses its
     * fallbacks when that context is null.
     */
    public void bundle(long bundleId){
        bundle(bundleId, FrameworkUtil.getBundle(getClass()).getBundleContext());
    }

    /**
     * Ids of zero or less are ignored, so id and name stay unset. The context is taken from the
     * argument, then from this class's bundle, then from the bundle of AlreviaObject. A bundle id
     * with no bundle leaves the container unchanged.
     */
    public void bundle(long bundleId, BundleContext bundleContext){
        if(bundleId > 0){
            BundleContext context = bundleContext;
            if(context == null){
                context = FrameworkUtil.getBundle(getClass()).getBundleContext();
            }
            if(context == null){
                context = FrameworkUtil.getBundle(AlreviaObject.class).getBundleContext();
            }
            if(context != null){
                Bundle b=context.getBundle(bundleId);
                if(b != null)
                bundle(b);
            }else{
                log.error("NOT FOUND suitable BundleContext while creating container for [{}]", bundleId);
            }
        }
    }

    /**
     * Also points the object back at this container, then rebuilds the cache so that getObjects
     * reflects the change.
     */
    public void add(AlreviaRuntimeObjectImpl object){
        synchronized (objectsLock) {
            objects.put(object.getObjectFullId(), object);
            object.setContainerImpl(this);
            rebuildCache();
        }
    }

    /**
     * Removal uses the object's current full id, and the back-reference is cleared even when no
     * entry matched.
     */
    public void remove(AlreviaRuntimeObjectImpl object){
        synchronized (objectsLock) {
            objects.remove(object.getObjectFullId());
            object.setContainerImpl(null);
            rebuildCache();
        }
    }

    /**
     * Callers must hold objectsLock. The cache is replaced with a new list, so lists already
     * handed out by getObjects keep their contents.
     */
    protected void rebuildCache(){
        objectsCache = objects.values().stream().map(v -> (AlreviaRuntimeObject) v).collect(Collectors.toList());
    }

    /**
     * The copy is taken under the lock so that relation walks run without holding it and are not
     * affected by a concurrent add or remove.
     */
    private List<AlreviaRuntimeObjectImpl> snapshotObjects(){
        synchronized (objectsLock) {
            return new ArrayList<>(objects.values());
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A lock-free read of the volatile cache. It is an empty list, not null, before any object is
     * added.
     */
    @Override
    public List<AlreviaRuntimeObject> getObjects(){
        return objectsCache;
    }

    /**
     * Containers holding the sources of incoming subordinating relations. This container is
     * excluded by id, and the set removes duplicates. The objects map is copied under objectsLock.
     */
    @Override
    public List<AlreviaRuntimeObjectContainer> getParentContainers(){
        Set<AlreviaRuntimeObjectContainer> containers = new HashSet<>();
        for(AlreviaRuntimeObjectImpl roi : snapshotObjects()) {
            // For example, if an object in container B holds a subordinating relation to an object
            // here, B is included.
            roi.getIncomingRelations().stream().filter(r -> r.isSubordinating())
                    .map(r -> r.getSource())
                    .map(o -> AlreviaRuntimeObjectServiceImpl.getInstance().getContainerForObject(o.getObjectFullId()))
                    .filter(c -> c != null)
                    .filter(c -> !id.equals(c.getId()))
                    .forEach(c -> containers.add(c));
        }
        // The order follows HashSet iteration and is not stable between calls.
        return new ArrayList<>(containers);
    }

    /**
     * The outgoing mirror of getParentContainers: targets of subordinating relations owned by this
     * container's objects, mapped to their containers, excluding this one.
     */
    @Override
    public List<AlreviaRuntimeObjectContainer> getChildContainers(){
        Set<AlreviaRuntimeObjectContainer> containers = new HashSet<>();
        for(AlreviaRuntimeObjectImpl roi : snapshotObjects()) {
            roi.getRelations().stream().filter(r -> r.isSubordinating())
                    .map(r -> r.getTarget())
                    .map(o -> AlreviaRuntimeObjectServiceImpl.getInstance().getContainerForObject(o.getObjectFullId()))
                    .filter(c -> c != null)
                    .filter(c -> !id.equals(c.getId()))
                    .forEach(c -> containers.add(c));
        }
        return new ArrayList<>(containers);
    }

    /**
     * Returns the containers of targets of outgoing DEPENDENCY relations. The type is compared by
     * calling equals on the constant, so a null type never matches.
     */
    @Override
    public List<AlreviaRuntimeObjectContainer> getDependencies() {
        Set<AlreviaRuntimeObjectContainer> containers = new HashSet<>();
        for(AlreviaRuntimeObjectImpl roi : snapshotObjects()) {
            roi.getRelations().stream()
                    .filter(r -> AlreviaObject.OBJECT_RELATION.DEPENDENCY.equals(r.getType()))
                    .map(r -> r.getTarget())
                    .map(o -> AlreviaRuntimeObjectServiceImpl.getInstance().getContainerForObject(o.getObjectFullId()))
                    .filter(c -> c != null)
                    .filter(c -> !id.equals(c.getId()))
                    .forEach(c -> containers.add(c));
        }
        return new ArrayList<>(containers);
    }

    /**
     * The inverse of getDependencies: sources of incoming DEPENDENCY relations, mapped to their
     * containers, excluding this one.
     */
    @Override
    public List<AlreviaRuntimeObjectContainer> getDependent() {
        Set<AlreviaRuntimeObjectContainer> containers = new HashSet<>();
        for(AlreviaRuntimeObjectImpl roi : snapshotObjects()) {
            roi.getIncomingRelations().stream()
                    .filter(r -> AlreviaObject.OBJECT_RELATION.DEPENDENCY.equals(r.getType()))
                    .map(r -> r.getSource())
                    .map(o -> AlreviaRuntimeObjectServiceImpl.getInstance().getContainerForObject(o.getObjectFullId()))
                    .filter(c -> c != null)
                    .filter(c -> !id.equals(c.getId()))
                    .forEach(c -> containers.add(c));
        }
        return new ArrayList<>(containers);
    }

    /**
     * Uses the same filter and direction as getDependencies, so it returns the same set of
     * containers.
     */
    @Override
    public List<AlreviaRuntimeObjectContainer> getRelatedContainers() {
        Set<AlreviaRuntimeObjectContainer> containers = new HashSet<>();
        for(AlreviaRuntimeObjectImpl roi : snapshotObjects()) {
            roi.getRelations().stream()
                    .filter(r -> AlreviaObject.OBJECT_RELATION.DEPENDENCY.equals(r.getType()))
                    .map(r -> r.getTarget())
                    .map(o -> AlreviaRuntimeObjectServiceImpl.getInstance().getContainerForObject(o.getObjectFullId()))
                    .filter(c -> c != null)
                    .filter(c -> !id.equals(c.getId()))
                    .forEach(c -> containers.add(c));
        }
        return new ArrayList<>(containers);
    }

    /**
     * Uses the same filter and direction as getDependent, so it yields the same set of containers.
     */
    @Override
    public List<AlreviaRuntimeObjectContainer> getIncomingRelatedContainers(){
        Set<AlreviaRuntimeObjectContainer> containers = new HashSet<>();
        for(AlreviaRuntimeObjectImpl roi : snapshotObjects()) {
            roi.getIncomingRelations().stream()
                    .filter(r -> AlreviaObject.OBJECT_RELATION.DEPENDENCY.equals(r.getType()))
                    .map(r -> r.getSource())
                    .map(o -> AlreviaRuntimeObjectServiceImpl.getInstance().getContainerForObject(o.getObjectFullId()))
                    .filter(c -> c != null)
                    .filter(c -> !id.equals(c.getId()))
                    .forEach(c -> containers.add(c));
        }
        return new ArrayList<>(containers);
    }
}
