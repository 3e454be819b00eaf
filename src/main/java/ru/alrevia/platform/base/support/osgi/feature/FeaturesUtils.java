/*
 * Runs queries over Karaf features through a fluent query object. create() returns a helper, and
 * chained calls set the bundle context, whether only installed features are listed, a bundle the
 * feature must contain and a capability namespace it must provide. find() gets FeaturesService
 * from the service registry and lists features. It then narrows them by bundle location and then
 * by capability, releases the service and returns the list.
 */
package ru.alrevia.platform.base.support.osgi.feature;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.karaf.bundle.core.BundleService;
import org.apache.karaf.features.Feature;
import org.apache.karaf.features.FeaturesService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.support.CommonUtils;

public class FeaturesUtils {
    /**
     * Holds the query settings; find() can be called repeatedly with the current settings.
     */
    public static class FeaturesHelper {

        private static final Logger LOG = LoggerFactory.getLogger(FeaturesHelper.class);

        public static FeaturesHelper create() {
            return new FeaturesHelper();
        }

        public static FeaturesHelper create(BundleContext bundleContext) {
            return create().bundleContext(bundleContext);
        }

        /**
         * Defaults to the context of the bundle that loaded FeaturesUtils, resolved when the
         * helper is constructed.
         */
        protected BundleContext bundleContext = FrameworkUtil.getBundle(FeaturesUtils.class).getBundleContext();
        /**
         * Applied in find() only when CommonUtils.isValid accepts it.
         */
        protected String capabilityNamespace = null;
        protected boolean installedOnly = false;
        /**
         * Null means features are not filtered by bundle.
         */
        protected Bundle bundle = null;

        protected FeaturesHelper() {

        }

        /**
         * Both filters are optional and applied in sequence, so setting both keeps only features
         * that pass each one.
         */
        public List<Feature> find() throws Exception {
            ServiceReference<FeaturesService> ref = bundleContext.getServiceReference(FeaturesService.class);
            FeaturesService featuresService = bundleContext.getService(ref);
            Feature[] featureArray = isInstalledOnly() ? featuresService.listInstalledFeatures() : featuresService.listFeatures();
            // Arrays.asList gives a fixed-size view; each filter step replaces it with a new
            // collected list rather than changing it.
            List<Feature> features = Arrays.asList(featureArray);
            if (bundle != null) {
                ServiceReference<BundleService> ref0 = bundleContext.getServiceReference(BundleService.class);
                BundleService bundleService = bundleContext.getService(ref0);
                // The bundle is matched by its update location as reported by BundleService, not
                // by its symbolic name.
                final String location = bundleService.getInfo(bundle).getUpdateLocation();
                // BundleService is only needed for the location, so it is released right away.
                bundleContext.ungetService(ref0);
                // A feature is kept if any of its bundles has a location equal to that string,
                // e.g. a bundle whose update location is "mvn:g/a/1" keeps every feature listing a
                // bundle with exactly "mvn:g/a/1".
                features = features.stream().filter(f -> f.getBundles().stream().filter(bi -> bi.getLocation().equals(location)).count() > 0L).collect(Collectors.toList());
            }
            if (CommonUtils.isValid(capabilityNamespace)) {
                // A fresh FeatureCapabilityHelper is built per feature, so every call re-parses
                // that feature's capabilities.
                features = features.stream().filter(f -> new FeatureCapabilityHelper(f).isCapabilityProvided(capabilityNamespace)).collect(Collectors.toList());
            }
            // Released only after both filters have run.
            bundleContext.ungetService(ref);
            return features;
        }

        public FeaturesHelper bundleContext(BundleContext BundleContextValue) {
            setBundleContext(BundleContextValue);
            return this;
        }

        public FeaturesHelper withCapabilityNamespace(String capabilityNamespaceValue) {
            setCapabilityNamespace(capabilityNamespaceValue);
            return this;
        }


        /**
         * Same as installedOnly(true).
         */
        public FeaturesHelper installedOnly() {
            setInstalledOnly(true);
            return this;
        }

        public FeaturesHelper installedOnly(boolean InstalledOnlyValue) {
            setInstalledOnly(InstalledOnlyValue);
            return this;
        }


        /**
         * Sets the bundle used by the location filter in find().
         */
        public FeaturesHelper containingBundle(Bundle bundleValue) {
            setBundle(bundleValue);
            return this;
        }

        public BundleContext getBundleContext() {
            return this.bundleContext;
        }

        public void setBundleContext(BundleContext bundleContext) {
            this.bundleContext = bundleContext;
        }


        public String getCapabilityNamespace() {
            return this.capabilityNamespace;
        }

        public void setCapabilityNamespace(String capabilityNamespace) {
            this.capabilityNamespace = capabilityNamespace;
        }


        public boolean isInstalledOnly() {
            return this.installedOnly;
        }

        public void setInstalledOnly(boolean installedOnly) {
            this.installedOnly = installedOnly;
        }


        public Bundle getBundle() {
            return this.bundle;
        }

        public void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }
    }

}
