package ru.alrevia.platform.base.support.osgi.bundle;

import java.util.List;
import java.util.stream.Collectors;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;

import ru.alrevia.platform.core.artifact.capabilities.CapabilityDescriptor;
import ru.alrevia.platform.core.artifact.capabilities.CapabilityDescriptorImpl;

/**
 * Reads the capabilities a bundle provides (its Provide-Capability header, as the framework parsed
 * it). An Alrevia object is declared by a capability whose namespace is the object type and whose
 * "objectId" attribute is the object id.
 */
public class BundleCapabilityHelper extends CapabilityHelper {

    public static final String OBJECT_ID_ATTRIBUTE = "objectId";

    protected Bundle bundle;

    protected boolean loaded = false;

    public BundleCapabilityHelper(Bundle bundle) {
        setMultipleNamespacesSupported(true);
        this.bundle = bundle;
        load();
    }

    /**
     * An uninstalled bundle has no revision and leaves the helper not loaded.
     */
    @Override
    protected void load() {
        super.load();
        loaded = false;
        BundleRevision revision = bundle == null ? null : bundle.adapt(BundleRevision.class);
        if (revision == null) {
            return;
        }
        for (BundleCapability capability : revision.getDeclaredCapabilities(null)) {
            CapabilityDescriptorImpl descriptor = new CapabilityDescriptorImpl(capability.getNamespace());
            descriptor.attributes(capability.getAttributes());
            descriptor.getDirectives().putAll(capability.getDirectives());
            addProvidedCapability(descriptor);
        }
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Null when the bundle declares no such object.
     */
    public CapabilityDescriptor findObjectDeclaration(String id, String type) {
        return providedCapabilities.stream()
                .filter(c -> type != null && type.equals(c.getNamespace()))
                .filter(c -> id != null && id.equals(String.valueOf(c.getAttributes().get(OBJECT_ID_ATTRIBUTE))))
                .findFirst().orElse(null);
    }

    /**
     * The capabilities that declare an Alrevia object (those with an "objectId" attribute).
     */
    public List<CapabilityDescriptor> getAlreviaObjectsProvidedCapabilities() {
        return providedCapabilities.stream()
                .filter(c -> c.getAttributes().containsKey(OBJECT_ID_ATTRIBUTE))
                .collect(Collectors.toList());
    }
}
