/*
 * Collects the capabilities a Karaf feature provides, on top of whatever the parent helper loads.
 * The constructor enables multiple namespaces, stores the feature and then loads it. Loading
 * splits each feature capability value on commas, parses each piece on its own and registers every
 * non-null descriptor. A piece whose parsing throws is logged and skipped, so one bad entry does
 * not stop the rest.
 */
package ru.alrevia.platform.base.support.osgi.feature;

import java.util.List;

import org.apache.karaf.features.Capability;
import org.apache.karaf.features.Feature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.core.artifact.capabilities.CapabilityDescriptorImpl;
import ru.alrevia.platform.base.support.osgi.bundle.CapabilityHelper;

public class FeatureCapabilityHelper extends CapabilityHelper {

    private static final Logger LOG = LoggerFactory.getLogger(FeatureCapabilityHelper.class);
    protected Feature feature;

    public FeatureCapabilityHelper(final Feature feature) {
        // Set before load() so the setting is already in effect while capabilities are parsed and
        // added.
        setMultipleNamespacesSupported(true);
        // Must be assigned before load(), which reads this.feature.
        this.feature = feature;
        load();
    }

    @Override
    protected void load() {
        super.load();
        final List<? extends Capability> featureCapabilities = this.feature.getCapabilities();
        for (final Capability c : featureCapabilities) {
            // Each comma-separated piece is parsed separately, so a value like "a,b" yields two
            // descriptors.
            final String[] caps = c.getValue().split(",");
            for (final String cap : caps) {
                try {
                    final CapabilityDescriptorImpl descriptor = parseCapability(cap);
                    if (descriptor != null) {
                        addProvidedCapability(descriptor);
                    }
                } catch (Exception e) {
                    LOG.error(String.format("Error parsing capability [%s] for feature [%s/%s]", cap, this.feature.getName(), this.feature.getVersion()), e);
                }
            }
        }
    }
}
