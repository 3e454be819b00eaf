/*
 * Presents a platform object at runtime by forwarding identity, scope and relation getters to a
 * wrapped AlreviaObject. It adds attributes and resources read from the capability declaration in
 * the bundle whose id the wrapped object's bundle info reports. Setting the wrapped object runs
 * reload, which clears and refills the attribute map and resource list. The attribute and resource
 * accessors call reload again for as long as the last attempt did not succeed. Relations are
 * filtered by type or by subordination and wrapped as runtime relations, and colocation is decided
 * by comparing container ids.
 */
package ru.alrevia.platform.objects.runtime.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.osgi.bundle.BundleCapabilityHelper;
import ru.alrevia.platform.core.artifact.capabilities.CapabilityDescriptor;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectContainer;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectResource;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeRelation;

/**
 * Wraps an AlreviaObject and delegates its getters to it. It adds attributes and resources read
 * from the object's capability declaration in the bundle named by the object's bundle info.
 */
public class AlreviaRuntimeObjectImpl implements AlreviaRuntimeObject {
    protected static final String CAPABILITY_PLATFORM = "platform";
    private static final Logger log = LoggerFactory.getLogger(AlreviaRuntimeObjectImpl.class);
    private static final AlreviaObject.BundleInfo nullBundleInfo = new AlreviaObject.BundleInfo() {
        @Override
        public long getBundleId() {
            return -1L;
        }
    };
    /**
     * Initial value of wrappedObject, so the forwarding getters work before any object is set; it
     * reports itself as a ghost with empty strings, no relations and bundle id -1, and isLoaded
     * recognises it by identity.
     */
    protected static AlreviaObject nullWrappedObject = new AlreviaObject() {

        @Override
        public AlreviaObject.BundleInfo getBundleInfo() {
            return nullBundleInfo;
        }

        @Override
        public String getConfiguration() {
            return "";
        }

        @Override
        public String getFactoryId() {
            return "";
        }

        @Override
        public String getId() {
            return "NULL-object";
        }

        @Override
        public String getDisplayName() {
            return getId();
        }

        @Override
        public List<Relation> getRelations() {
            return Collections.emptyList();
        }

        @Override
        public List<Relation> getIncomingRelations() {
            return Collections.emptyList();
        }

        @Override
        public String getScope() {
            return "";
        }

        @Override
        public String getOwner() {
            return "";
        }

        @Override
        public String getType() {
            return "";
        }

        @Override
        public boolean isComplete() {
            return false;
        }

        @Override
        public boolean isProvided() {
            return false;
        }

        @Override
        public boolean isGhost() {
            return true;
        }
    };
    /**
     * Null until setContainerImpl is called; while null, isColocatedWith returns false and
     * getColocatedObjects returns an empty list.
     */
    AlreviaRuntimeObjectContainerImpl containerImpl;
    protected AlreviaObject wrappedObject = nullWrappedObject;
    /**
     * Filled only by reload and handed out as the live list, so the next reload clears what
     * earlier callers hold.
     */
    List<AlreviaRuntimeObjectResourceImpl> resources = new ArrayList<>();
    /**
     * Handed out as the live map by getAllAttributes, so a later reload clears and refills the
     * same instance that callers already hold.
     */
    Map<String, Object> allAttributes = new HashMap<>();
    /**
     * Stays false after an early return or an exception in reload, which makes every later
     * attribute or resource read run reload again.
     */
    protected boolean loadedSuccessfully = false;

    static {
        // Loads the resource implementation class through this class's loader when this class is
        // initialised; a ClassNotFoundException is rethrown unchecked and fails that
        // initialisation.
        try {
            AlreviaRuntimeObjectImpl.class.getClassLoader().loadClass(AlreviaRuntimeObjectResourceImpl.class.getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public AlreviaRuntimeObjectImpl() {
    }

    public AlreviaRuntimeObjectImpl(AlreviaObject object) {
        setWrappedObject(object);
    }

    /**
     * Заполняет дополнительные атрибуты и ресурсы
     * @param object
     */
    protected void reload(AlreviaObject object) {
        // Clearing first means an early return or a failure leaves empty collections, not values
        // left over from a previous object.
        resources.clear();
        allAttributes.clear();
        loadedSuccessfully = false;
        try {
            // Returning here keeps loadedSuccessfully false, so the attributes stay empty and are
            // retried on the next read.
            if (object.getBundleInfo() == null) {
                return;
            }
            // The bundle is looked up by id through the context of the bundle that defines this
            // object's runtime class.
            Bundle bundle = FrameworkUtil.getBundle(getClass()).getBundleContext().getBundle(object.getBundleInfo().getBundleId());
            BundleCapabilityHelper helper = new BundleCapabilityHelper(bundle);
            if (!helper.isLoaded()) {
                return;
            }
            // checkIsPlatform runs even when no declaration matches this id and type, so the
            // platform attribute can be present on its own.
            CapabilityDescriptor capability = helper.findObjectDeclaration(object.getId(), object.getType());
            checkIsPlatform(helper);
            if (capability != null) {
                // Declared attributes are copied after checkIsPlatform, so a "platform" key in the
                // declaration replaces the bundle-wide value; the raw "resources" entry is copied
                // too.
                allAttributes.putAll(capability.getAttributes());
                Object resources = capability.getAttributes().get("resources");
                // Only a List value is parsed; each non-null element's toString is a descriptor,
                // for example "a;runtime" becomes a resource with url "a" and scope RUNTIME.
                if (resources != null && resources instanceof List) {
                    List<?> resourceList = (List<?>) resources;
                    for (Object resourceDesc : resourceList) {
                        if (resourceDesc == null) {
                            continue;
                        }
                        // A descriptor that create rejects is logged and skipped, so the remaining
                        // entries are still added.
                        try {
                            this.resources.add(AlreviaRuntimeObjectResourceImpl.create(resourceDesc.toString()));
                        } catch (IllegalArgumentException iae) {
                            log.warn("Error wrapping reeource ", iae);
                        }
                    }
                }
            }
            // Success is also recorded when no declaration matched, leaving the attributes with at
            // most the platform entry.
            loadedSuccessfully = true;
        } catch (Exception e) {
            // Entries added before the exception stay in the collections, but the false flag makes
            // the next read reload from scratch.
            log.warn("Reloading object ["+object.getObjectFullId()+"] failed", e);
            loadedSuccessfully = false;
        }
    }

    /**
     * Copies the "platform" attribute of the first provided object capability that has one and
     * stops there; nothing is added when the list is null or empty.
     */
    protected void checkIsPlatform(BundleCapabilityHelper helper) {
        List<CapabilityDescriptor> capabilities = helper.getAlreviaObjectsProvidedCapabilities();
        if (capabilities != null && capabilities.size() > 0) {
            for (CapabilityDescriptor capability : capabilities) {
                Map<String, Object> attributes = capability.getAttributes();
                if (attributes.containsKey(CAPABILITY_PLATFORM)) {
                    allAttributes.put(CAPABILITY_PLATFORM, attributes.get(CAPABILITY_PLATFORM));
                    return ;
                }
            }
        }
    }

    /**
     * These getters return whatever the wrapped object returns, which is the placeholder's values
     * until an object is set.
     */
    @Override
    public AlreviaObject.BundleInfo getBundleInfo() {
        return wrappedObject.getBundleInfo();
    }

    @Override
    public String getConfiguration() {
        return wrappedObject.getConfiguration();
    }

    @Override
    public String getFactoryId() {
        return wrappedObject.getFactoryId();
    }

    @Override
    public String getId() {
        return wrappedObject.getId();
    }

    @Override
    public String getDisplayName() {
        return wrappedObject.getDisplayName();
    }

    @Override
    public List<Relation> getRelations() {
        return wrappedObject.getRelations();
    }

    @Override
    public List<Relation> getIncomingRelations() {
        return wrappedObject.getIncomingRelations();
    }

    @Override
    public String getScope() {
        return wrappedObject.getScope();
    }

    @Override
    public String getOwner() {
        String owner = wrappedObject.getOwner();
        // With no valid owner and scope "private", the owner comes from the first incoming
        // COMPOSITION relation's main object, then from the first AGGREGATION one; otherwise the
        // wrapped value is returned unchanged.
        if(!CommonUtils.isValid(owner) && "private".equals(getScope())) {
            List<AlreviaRuntimeRelation> relations = getIncomingRelations(AlreviaObject.OBJECT_RELATION.COMPOSITION);
            if(!relations.isEmpty()) {
                return relations.get(0).getMain().getObjectFullId();
            }
            relations = getIncomingRelations(AlreviaObject.OBJECT_RELATION.AGGREGATION);
            if(!relations.isEmpty()) {
                return relations.get(0).getMain().getObjectFullId();
            }
        }
        return owner;
    }

    @Override
    public String getType() {
        return wrappedObject.getType();
    }

    @Override
    public boolean isComplete() {
        return wrappedObject.isComplete();
    }

    @Override
    public boolean isProvided() {
        return wrappedObject.isProvided();
    }

    @Override
    public boolean isGhost() {
        return wrappedObject.isGhost();
    }

    /**
     * Reports only whether a real object has been set; capability reading may still have failed,
     * which loadedSuccessfully tracks separately.
     */
    public boolean isLoaded() {
        return wrappedObject != null && wrappedObject != nullWrappedObject;
    }

    public AlreviaObject getWrappedObject() {
        return wrappedObject;
    }

    public void setWrappedObject(AlreviaObject wrappedObject) {
        // reload works from its argument, so it runs before the field is assigned.
        reload(wrappedObject);
        this.wrappedObject = wrappedObject;
    }

    AlreviaRuntimeObjectContainerImpl getContainerImpl() {
        return containerImpl;
    }

    void setContainerImpl(AlreviaRuntimeObjectContainerImpl containerImpl) {
        this.containerImpl = containerImpl;
    }

    @Override
    public boolean isColocatedWith(AlreviaRuntimeObject object) {
        AlreviaRuntimeObjectContainer objectContainer = object.getContainer();
        if (containerImpl == null || objectContainer == null) {
            return false;
        }
        // Colocation means equal container ids; it is false when either side has no container.
        return containerImpl.getId().equals(objectContainer.getId());
    }

    @Override
    public List<AlreviaRuntimeRelation> getRelations(OBJECT_RELATION relationType) {
        // Each call builds a new list and wraps every matching relation in a new runtime relation.
        return getRelations().stream()
                             .filter(r -> relationType.equals(r.getType()))
                             .map(r -> new AlreviaRuntimeRelationImpl(r))
                             .collect(Collectors.toList());
    }

    @Override
    public List<AlreviaRuntimeRelation> getSubordRelations() {
        return getRelations().stream()
                             .filter(r -> r.isSubordinating())
                             .map(r -> new AlreviaRuntimeRelationImpl(r))
                             .collect(Collectors.toList());
    }

    @Override
    public List<AlreviaRuntimeRelation> getIncomingRelations(OBJECT_RELATION relationType) {
        return getIncomingRelations().stream()
                                     .filter(r -> relationType.equals(r.getType()))
                                     .map(r -> new AlreviaRuntimeRelationImpl(r))
                                     .collect(Collectors.toList());
    }

    @Override
    public List<AlreviaRuntimeRelation> getIncomingSubordRelations() {
        return getIncomingRelations().stream()
                                     .filter(r -> r.isSubordinating())
                                     .map(r -> new AlreviaRuntimeRelationImpl(r))
                                     .collect(Collectors.toList());
    }

    @Override
    public List<AlreviaRuntimeRelation> getDependsOn() {
        // An object depends on the sources of its incoming subordinating relations and on the
        // targets of its outgoing DEPENDENCY and USE relations; the first list is extended in
        // place.
        List<AlreviaRuntimeRelation> result = getIncomingSubordRelations();
        result.addAll(getRelations(OBJECT_RELATION.DEPENDENCY));
        result.addAll(getRelations(OBJECT_RELATION.USE));
        return result;
    }

    @Override
    public List<AlreviaRuntimeRelation> getDependents() {
        // The mirror of getDependsOn: the targets of outgoing subordinating relations plus the
        // sources of incoming DEPENDENCY and USE relations.
        List<AlreviaRuntimeRelation> result = getSubordRelations();
        result.addAll(getIncomingRelations(OBJECT_RELATION.DEPENDENCY));
        result.addAll(getIncomingRelations(OBJECT_RELATION.USE));
        return result;
    }

    @Override
    public AlreviaRuntimeObjectContainer getContainer() {
        return this.containerImpl;
    }

    @Override
    public List<AlreviaRuntimeObject> getColocatedObjects() {
        if (containerImpl == null) {
            return Collections.emptyList();
        }
        // The container's objects are compared by identity, so only this instance is left out.
        return containerImpl.getObjects().stream()
                             .filter(obj -> obj != this)
                             .collect(Collectors.toList());
    }

    @Override
    public List<AlreviaRuntimeObjectResource> getResources() {
        // Reading resources may trigger a reload; the result is a new list typed as the interface.
        return internalGetResources().stream()
                .map(res -> (AlreviaRuntimeObjectResource) res)
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> getAllAttributes() {
        return internalGetAllAttributes();
    }

    @Override
    public boolean hasAttribute(String name) {
        return internalGetAllAttributes().containsKey(name);
    }

    @Override
    public Object getAttribute(String name) {
        return internalGetAllAttributes().get(name);
    }

    @Override
    public Object getAttributeOrDefault(String name, Object defaultValue) {
        return internalGetAllAttributes().getOrDefault(name, defaultValue);
    }

    protected Map<String, Object> internalGetAllAttributes() {
        // Retrying here lets attributes appear once the bundle becomes available, at the cost of a
        // reload on every read while it fails.
        if (!loadedSuccessfully) {
            reload(this.wrappedObject);
        }
        return allAttributes;
    }

    protected List<AlreviaRuntimeObjectResourceImpl> internalGetResources() {
        // Same retry rule as the attribute accessor, because both collections are filled by the
        // same reload.
        if (!loadedSuccessfully) {
            reload(this.wrappedObject);
        }
        return resources;
    }
}
