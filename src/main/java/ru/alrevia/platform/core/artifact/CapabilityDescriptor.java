/*
 * Adds chainable setters to an OSGi Capability, each returning the descriptor, so namespace and
 * attributes can be set in one expression.
 */
package ru.alrevia.platform.core.artifact;

import org.osgi.resource.Capability;

public interface CapabilityDescriptor extends Capability {
    public CapabilityDescriptor namespace(String namespace);

    public CapabilityDescriptor attribute(String name, String value);

    public CapabilityDescriptor attribute(String name, String value, String type);
}
