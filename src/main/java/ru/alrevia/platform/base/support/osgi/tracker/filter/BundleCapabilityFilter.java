/*
 * Tracker filter that matches a bundle by the capabilities its current revision declares in one
 * namespace. It returns those capabilities as the match and null when there is none.
 */
package ru.alrevia.platform.base.support.osgi.tracker.filter;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;

import ru.alrevia.platform.base.support.osgi.tracker.BundleFilter;

/**
 * Accepts bundles that declare at least one capability in the namespace; the result holds those
 * capabilities.
 */
public class BundleCapabilityFilter implements BundleFilter<BundleCapability> {

    public static final String FILTER_ID = "bundle.capabilities";

    /**
     * Null until namespace(...) is called; getDeclaredCapabilities(null) then returns the
     * capabilities of every namespace.
     */
    protected String namespace;

    public BundleCapabilityFilter namespace(String namespace) {
        this.namespace = namespace;
        return this;
    }

    @Override
    public String getFilterId() {
        return FILTER_ID;
    }

    @Override
    public List<BundleCapability> checkBundle(Bundle bundle, BundleEvent event) {
        BundleRevision revision = bundle.adapt(BundleRevision.class);
        // An uninstalled bundle has no revision and does not match.
        if (revision == null) return null;
        List<BundleCapability> capabilities = revision.getDeclaredCapabilities(namespace);
        return capabilities.isEmpty() ? null : capabilities;
    }
}
