package ru.alrevia.platform.base.support.osgi.bundle;

import java.util.ArrayList;
import java.util.List;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.core.artifact.capabilities.CapabilityDescriptor;
import ru.alrevia.platform.core.artifact.capabilities.CapabilityDescriptorImpl;

/**
 * Base of the helpers that read provided capabilities ("namespace;name:Type=value;...") from a
 * source such as a bundle or a feature. Subclasses fill the list in {@link #load()}.
 */
public class CapabilityHelper {

    /**
     * The namespace this helper reads; while multiple namespaces are not supported, capabilities
     * of other namespaces are not kept (null keeps all).
     */
    protected String namespace = null;

    protected boolean multipleNamespacesSupported = false;

    protected List<CapabilityDescriptor> providedCapabilities = new ArrayList<>();

    public void setMultipleNamespacesSupported(boolean multipleNamespacesSupported) {
        this.multipleNamespacesSupported = multipleNamespacesSupported;
    }

    protected void load() {
        providedCapabilities.clear();
    }

    /**
     * Parses one capability clause; the first part is the namespace, each further part an
     * attribute "name[:Type]=value" or a directive "name:=value". A blank clause gives null.
     */
    protected CapabilityDescriptorImpl parseCapability(String capability) {
        if (!CommonUtils.isValid(capability)) {
            return null;
        }
        String[] parts = capability.split(";");
        CapabilityDescriptorImpl descriptor = new CapabilityDescriptorImpl(parts[0].trim());
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.isEmpty()) {
                continue;
            }
            int directive = part.indexOf(":=");
            if (directive > 0) {
                descriptor.getDirectives().put(part.substring(0, directive).trim(), part.substring(directive + 2).trim());
            } else {
                descriptor.parseAttribute(part);
            }
        }
        return descriptor;
    }

    protected void addProvidedCapability(CapabilityDescriptorImpl capability) {
        if (!multipleNamespacesSupported && namespace != null && !namespace.equals(capability.getNamespace())) {
            return;
        }
        providedCapabilities.add(capability);
    }

    public boolean isCapabilityProvided(String namespace) {
        return providedCapabilities.stream().anyMatch(c -> namespace.equals(c.getNamespace()));
    }
}
