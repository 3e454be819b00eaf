/*
 * Holds runtime wrappers keyed by object full id, bundle containers keyed by bundle id, one shared
 * container for ghost objects, and a snapshot list of all wrappers. add finds or creates the
 * target container, reuses or creates the wrapper, moves the wrapper if its container changed, and
 * rebuilds the snapshot. remove reverses this and drops bundle containers that become empty. The
 * service calls add, update and remove under its storage lock.
 */
package ru.alrevia.platform.objects.runtime.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

public class ObjectRuntimeStorage {
    /**
     * All ghost objects share this one container; it is never put into containers, so container
     * listings and name lookups do not return it.
     */
    AlreviaRuntimeObjectContainerImpl ghostsContainer;

    Map<String, AlreviaRuntimeObjectContainerImpl> containers = new HashMap<>();
    Map<String, AlreviaRuntimeObjectImpl> objects = new HashMap<>();
    /**
     * Replaced by a new list on each change and never modified afterwards, so a reader holding an
     * older list still sees a consistent snapshot.
     */
    volatile List<AlreviaRuntimeObject> objectsCache = new ArrayList<>();

    protected Object containersLock = new Object();

    protected BundleContext bundleContext;

    public ObjectRuntimeStorage() {
        // The ghost container is created without the bundle binding that bundle containers
        // receive.
        ghostsContainer = new AlreviaRuntimeObjectContainerBundle();
    }

    public void add(AlreviaObject object) {
        // Example: a non-ghost object from bundle 7 goes to container "7", which is created on
        // first use.
        AlreviaRuntimeObjectContainerImpl container = object.isGhost()
                ? ghostsContainer
                : getCreateBundleContainer(object.getBundleInfo().getBundleId());
        // wrap keeps a single wrapper per full id, so an update changes the existing wrapper in
        // place and references held elsewhere stay valid.
        AlreviaRuntimeObjectImpl wrapped = wrap(object);
        // a wrapper that moves (ghost to bundle, or to another bundle) leaves its old container
        if (wrapped.getContainerImpl() != null && wrapped.getContainerImpl() != container) {
            wrapped.getContainerImpl().remove(wrapped);
        }
        container.add(wrapped);
        rebuildCache();
    }

    public void update(AlreviaObject object) {
        add(object);
        rebuildCache();
    }

    public void remove(AlreviaObject object) {
        // An id that is not stored is ignored.
        AlreviaRuntimeObjectImpl impl = objects.get(object.getObjectFullId());
        if (impl == null) return;
        AlreviaRuntimeObjectContainerImpl container = impl.getContainerImpl();
        container.remove(impl);
        // a bundle container left empty goes, so its name no longer finds a gone bundle
        if (container != ghostsContainer && container.getObjects().isEmpty()) containers.values().remove(container);
        objects.remove(object.getObjectFullId());
        rebuildCache();
    }

    protected synchronized void rebuildCache() {
        // A fresh list is assigned rather than the old one being changed, keeping earlier
        // snapshots intact.
        objectsCache = new ArrayList<>(objects.values());
    }

    protected AlreviaRuntimeObjectImpl wrap(AlreviaObject object) {
        if (objects.containsKey(object.getObjectFullId())) {
            // The existing wrapper keeps its identity and its container; only the object it wraps
            // changes.
            objects.get(object.getObjectFullId()).setWrappedObject(object);
        } else {
            objects.put(object.getObjectFullId(), new AlreviaRuntimeObjectImpl(object));
        }
        return objects.get(object.getObjectFullId());
    }

    /**
     * Container id is the decimal bundle id, for example 42 becomes "42". It is stored and read
     * under that key, even when the bundle cannot be resolved.
     */
    protected AlreviaRuntimeObjectContainerImpl getCreateBundleContainer(long bundleId) {
        String containerId = "" + bundleId;
        synchronized (containersLock) {
            if (!containers.containsKey(containerId)) {
                AlreviaRuntimeObjectContainerImpl containerImpl = new AlreviaRuntimeObjectContainerBundle();
                containerImpl.bundle(bundleId, bundleContext);
                containers.put(containerId, containerImpl);
            }
        }
        return containers.get(containerId);
    }

    public BundleContext getBundleContext() {
        return bundleContext;
    }

    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }
}
