/*
 * Keeps a runtime view of the platform's objects. It registers as a listener on the object
 * service, wraps each reported object (after customization) into a runtime object held in
 * ObjectRuntimeStorage, groups those objects into per-bundle containers, and forwards add, modify
 * and remove events to its own listeners. Customizers and extended data providers come and go as
 * dynamic OSGi references, and a customizer arriving or leaving is replayed over the objects
 * already stored. Storage changes run under storageLock and customizer access runs under
 * customizersLock, while lookups by id and reads of the object list take no lock. The static
 * instance set on activation lets relation wrappers resolve their ends.
 */
package ru.alrevia.platform.objects.runtime.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.karaf.bundle.core.BundleService;
import org.osgi.framework.Filter;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.base.objects.AlreviaObjectService;
import ru.alrevia.platform.base.objects.AlreviaObjectServiceListener;
import ru.alrevia.platform.core.artifact.service.ArtifactService;
import ru.alrevia.platform.objects.runtime.AlreviaObjectCustomizer;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectContainer;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectExtendedDataProvider;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectService;

@Component(service = AlreviaRuntimeObjectService.class, immediate = true)
public class AlreviaRuntimeObjectServiceImpl implements AlreviaRuntimeObjectService, AlreviaObjectServiceListener {
    private final static Logger log = LoggerFactory.getLogger(AlreviaRuntimeObjectServiceImpl.class);

    /**
     * Set in activate and read by AlreviaRuntimeRelationImpl to turn relation ends into runtime
     * objects; it is null until activate has run.
     */
    private static AlreviaRuntimeObjectServiceImpl INSTANCE = null;

    public static AlreviaRuntimeObjectServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Dynamic references can be swapped while the component is active, which is why these fields
     * are volatile; greedy binding moves to a better-ranked service when one appears.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY, policyOption = ReferencePolicyOption.GREEDY, policy = ReferencePolicy.DYNAMIC)
    protected volatile AlreviaObjectService objectService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY, policyOption = ReferencePolicyOption.GREEDY, policy = ReferencePolicy.DYNAMIC)
    protected volatile AlreviaResourceService resourceService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY, policyOption = ReferencePolicyOption.GREEDY, policy = ReferencePolicy.DYNAMIC)
    protected volatile BundleService bundleService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY, policyOption = ReferencePolicyOption.GREEDY, policy = ReferencePolicy.DYNAMIC)
    volatile ArtifactService artifactService;

    /**
     * Copy-on-write, so the event loops can iterate while listeners are added or removed from
     * other threads.
     */
    protected List<Listener> listeners = new CopyOnWriteArrayList<>();

    protected Object storageLock = new Object();
    protected ObjectRuntimeStorage storage = new ObjectRuntimeStorage();

    /**
     * Registration order matters, because customize() applies only the first customizer that
     * accepts an object.
     */
    protected List<AlreviaObjectCustomizer> customizers = new ArrayList<>();
    protected Object customizersLock = new Object();

    /**
     * Keyed by provider id, so a second provider with the same id replaces the first one in this
     * map.
     */
    protected Map<String, AlreviaRuntimeObjectExtendedDataProvider> extendedDataProviders = new HashMap<>();
    protected Object extendedDataProvidersLock = new Object();

    @Activate
    public void activate(ComponentContext componentContext) {
        // Published first, so getInstance() already works for anything reached from the steps
        // below.
        INSTANCE = this;
        // The bundle context must be set before the fill, because each new bundle container is
        // bound with it.
        storage.setBundleContext(componentContext.getBundleContext());
        // Registering before the fill means an object reported in between may be added twice;
        // storage keys wrappers by full id, so the second add reuses the same wrapper.
        objectService.addListener(this);
        synchronized (storageLock) {
            fillCurrentObjects();
        }
    }

    @Deactivate
    public void deactivate() {
        storage.setBundleContext(null);
        // Failures while unregistering are only logged at trace level, so deactivation always
        // completes.
        try {
            objectService.removeListener(this);
        } catch (Exception ex) {
            log.trace(ex.getMessage());
        }
    }

    /**
     * Binding a customizer applies it at once to every stored object it accepts and replaces the
     * wrapped object through storage.update. It works on whatever is currently wrapped, not on the
     * object as the object service reported it.
     */
    @Reference(cardinality = ReferenceCardinality.MULTIPLE,
            policy = ReferencePolicy.DYNAMIC,
            policyOption = ReferencePolicyOption.GREEDY,
            unbind = "removeCustomizer")
    public void addCustomizer(AlreviaObjectCustomizer customizer) {
        synchronized (customizersLock) {
            customizers.add(customizer);
            synchronized (storageLock) {
                for (AlreviaRuntimeObjectImpl object : storage.objects.values()) {
                    if (customizer.isAccepted(object.getWrappedObject()))
                        storage.update(customizer.applyCustomization(object.getWrappedObject()));
                }
            }
        }
    }

    /**
     * The customizer leaves the list first and is then asked to undo its changes on each stored
     * object it accepts; the storage lock is taken only after the customizer lock is released.
     */
    public void removeCustomizer(AlreviaObjectCustomizer customizer) {
        synchronized (customizersLock) {
            customizers.remove(customizer);
        }
        synchronized (storageLock) {
            for (AlreviaRuntimeObjectImpl object : storage.objects.values()) {
                if (customizer.isAccepted(object.getWrappedObject()))
                    storage.update(customizer.unapplyCustomization(object.getWrappedObject()));
            }
        }
    }

    @Reference(cardinality = ReferenceCardinality.MULTIPLE,
            policy = ReferencePolicy.DYNAMIC,
            policyOption = ReferencePolicyOption.GREEDY,
            unbind = "removeExtendedDataProvider")
    public void addExtendedDataProvider(AlreviaRuntimeObjectExtendedDataProvider dataProvider) {
        synchronized (extendedDataProvidersLock) {
            extendedDataProviders.put(dataProvider.getProviderId(), dataProvider);
        }
    }

    /**
     * Removal goes by provider id, so it drops whichever provider currently holds that id.
     */
    public void removeExtendedDataProvider(AlreviaRuntimeObjectExtendedDataProvider dataProvider) {
        synchronized (extendedDataProvidersLock) {
            extendedDataProviders.remove(dataProvider.getProviderId());
        }
    }

    /**
     * Runs from activate under storageLock; the service's collection is copied before the loop, so
     * the loop iterates over that copy.
     */
    protected void fillCurrentObjects() {
        List<AlreviaObject> objectsList = new ArrayList<>(objectService.getObjects());
        for (AlreviaObject obj : objectsList) {
            storage.add(customize(obj));
        }
    }

    /**
     * Only the first accepting customizer in registration order is applied. With no customizers,
     * or none accepting, the object comes back unchanged. For example, if A and B both accept,
     * only A's result is stored.
     */
    protected AlreviaObject customize(AlreviaObject object) {
        synchronized (customizersLock) {
            for (AlreviaObjectCustomizer customizer : customizers) {
                if (customizer.isAccepted(object))
                    return customizer.applyCustomization(object);
            }
            return object;
        }
    }

    @Override
    public void objectAdded(AlreviaObject alreviaObject) {
        synchronized (storageLock) {
            storage.add(customize(alreviaObject));
        }
        // The lookup runs after the lock is released; if no wrapper is found under the object's
        // full id, listeners are not told.
        AlreviaRuntimeObject runtimeObject = getRuntimeObject(alreviaObject);
        if (runtimeObject == null) return;
        for (Listener l : listeners) {
            l.objectAdded(runtimeObject);
        }
    }

    @Override
    public void objectModified(AlreviaObject alreviaObject) {
        synchronized (storageLock) {
            storage.update(customize(alreviaObject));
        }
        AlreviaRuntimeObject runtimeObject = getRuntimeObject(alreviaObject);
        if (runtimeObject == null) return;
        for (Listener l : listeners) {
            l.objectModified(runtimeObject);
        }
    }

    @Override
    public void objectRemoved(AlreviaObject alreviaObject) {
        // The wrapper is looked up before removal, because afterwards storage no longer holds it;
        // listeners therefore receive the wrapper that was just removed.
        AlreviaRuntimeObject runtimeObject = getRuntimeObject(alreviaObject);
        synchronized (storageLock) {
            storage.remove(alreviaObject);
        }
        if (runtimeObject == null) return;
        for (Listener l : listeners) {
            l.objectRemoved(runtimeObject);
        }
    }

    @Override
    public void addListener(Listener listener) {
        // Removing first keeps a listener from being registered twice, and locking the list makes
        // the remove-then-add pair atomic against other addListener calls.
        synchronized (listeners) {
            removeListener(listener);
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public AlreviaRuntimeObject getRuntimeObject(AlreviaObject origin) {
        // Looks up by the origin's full id without the storage lock and returns null for objects
        // that are not stored.
        return storage.objects.get(origin.getObjectFullId());
    }

    @Override
    public AlreviaRuntimeObject getRuntimeObject(String runtimeObjectId) {
        return storage.objects.get(runtimeObjectId);
    }

    @Override
    public AlreviaRuntimeObjectContainer getContainer(String containerName) {
        synchronized (storageLock) {
            // Names match case-insensitively. Containers sit in a HashMap, so when two names
            // differ only in case, which one is returned is not defined. Returns null when nothing
            // matches. The ghost container is not in this map, so it cannot be found here.
            Optional<AlreviaRuntimeObjectContainer> container = storage.containers.values().stream().filter(
                    c -> containerName.equalsIgnoreCase(c.getName())
            ).map(
                    c -> (AlreviaRuntimeObjectContainer) c
            ).findFirst();
            return container.isPresent() ? container.get() : null;
        }
    }

    @Override
    public List<AlreviaRuntimeObject> getObjects() {
        // Returns the storage's shared cache list itself, which is replaced, not changed, on every
        // change.
        return storage.objectsCache;
    }

    @Override
    public List<AlreviaRuntimeObject> findObjects(Filter filter) {
        // Each object is turned into the map from getObjectEssence and tested against the OSGi
        // filter, for example (container.state=Active).
        return getObjects().stream().filter(obj -> filter.matches(getObjectEssence(obj))).collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> getObjectEssence(AlreviaRuntimeObject object) {
        Map<String, Object> result = new HashMap();
        // Attributes go in first, so an attribute named type or container.id is overwritten by the
        // values set below.
        result.putAll(object.getAllAttributes());
        result.put("type", object.getType());
        AlreviaRuntimeObjectContainer container = object.getContainer();
        if (container != null) {
            result.put("container.id", container.getId());
            result.put("container.name", container.getName());
            result.put("container.type", container.getType());
            // Stored as the enum name, for example Active, so string filters can match it.
            result.put("container.state", container.getState().name());
        }
        return result;
    }

    @Override
    public List<AlreviaRuntimeObject> getObjectsForContainer(AlreviaRuntimeObjectContainer container) {
        return container.getObjects();
    }

    @Override
    public List<AlreviaRuntimeObjectContainer> getContainers() {
        synchronized (storageLock) {
            // Returns a new list copied under the lock, so callers can iterate it while storage
            // changes.
            return storage.containers.values().stream().map(c -> c).collect(Collectors.toList());
        }
    }

    @Override
    public AlreviaRuntimeObjectContainer getContainerForObject(AlreviaRuntimeObject runtimeObject) {
        return runtimeObject.getContainer();
    }

    @Override
    public AlreviaRuntimeObjectContainer getContainerForObject(String runtimeObjectId) {
        // Direct map access yields the implementation type, and an unknown id gives null.
        AlreviaRuntimeObjectImpl impl = storage.objects.get(runtimeObjectId);
        if (impl == null) return null;
        return impl.getContainer();
    }

    @Override
    public Map<String, Map<String, Object>> getExtendedObjectInfo(AlreviaRuntimeObject runtimeObject) {
        // The result maps each provider id to that provider's data, leaving out providers that
        // return null. Providers are called while the provider lock is held, so none can be bound
        // or unbound during the loop.
        Map<String, Map<String, Object>> result = new HashMap<>();
        synchronized (extendedDataProvidersLock) {
            for (Map.Entry<String, AlreviaRuntimeObjectExtendedDataProvider> entry : extendedDataProviders.entrySet()) {
                Map<String, Object> providerResult = entry.getValue().getExtendedData(runtimeObject);
                if (providerResult != null) result.put(entry.getKey(), providerResult);
            }
        }

        return result;
    }

    @Override
    public AlreviaRuntimeObject.ALREVIA_RUNTIME_OBJECT_STATE getObjectState(String runtimeObjectId) {
        return getObjectState(getRuntimeObject(runtimeObjectId));
    }

    @Override
    public AlreviaRuntimeObject.ALREVIA_RUNTIME_OBJECT_STATE getObjectState(AlreviaRuntimeObject runtimeObject) {
        // A null object, such as one from an unknown id in the overload above, gives UNKNOWN.
        if (runtimeObject == null) return AlreviaRuntimeObject.ALREVIA_RUNTIME_OBJECT_STATE.UNKNOWN;
        AlreviaRuntimeObjectContainer container = runtimeObject.getContainer();
        // A missing container makes getState throw, and the catch turns that into UNKNOWN; any
        // container state other than Active maps to INACTIVE.
        try {
            AlreviaRuntimeObjectContainer.ALREVIA_RUNTIME_OBJECT_CONTAINER_STATE containerState = container.getState();
            if (AlreviaRuntimeObjectContainer.ALREVIA_RUNTIME_OBJECT_CONTAINER_STATE.Active.equals(containerState)) {
                return AlreviaRuntimeObject.ALREVIA_RUNTIME_OBJECT_STATE.ACTIVE;
            } else {
                return AlreviaRuntimeObject.ALREVIA_RUNTIME_OBJECT_STATE.INACTIVE;
            }
        } catch (Exception e) {
            return AlreviaRuntimeObject.ALREVIA_RUNTIME_OBJECT_STATE.UNKNOWN;
        }
    }

    /**
     * These return whichever service is currently bound, which can change because the references
     * are dynamic.
     */
    public AlreviaResourceService getResourceService() {
        return resourceService;
    }

    public BundleService getBundleService() {
        return bundleService;
    }

    public ArtifactService getArtifactService() {
        return artifactService;
    }
}
