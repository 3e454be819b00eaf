/*
 * Builds an OSGi BundleTracker from a customizer, a list of bundle filters, a bundle context and a
 * bundle state mask. Settings are chained on one builder, and get() assembles them. get() gives
 * the context to the customizer and to each filter that implements BundleContextAware, adds every
 * filter to the customizer and creates the tracker. The tracker is returned unopened, so the
 * caller must open it.
 */
package ru.alrevia.platform.base.support.osgi.tracker;

import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.BundleTracker;

public class BundleTrackerUtils {

    public static class BundleTrackerBuilder<T> {

        protected UniformBundleTrackerCustomizer<T> customizer;
        protected List<BundleFilter<?>> filters = new LinkedList<>();
        /**
         * Defaults to the context of the bundle that loaded BundleTrackerUtils.
         */
        protected BundleContext bundleContext = FrameworkUtil.getBundle(BundleTrackerUtils.class).getBundleContext();
        /**
         * A state mask: ACTIVE tracks only active bundles, while Bundle.RESOLVED | Bundle.ACTIVE
         * would track both states.
         */
        protected int bundleState = Bundle.ACTIVE;

        /**
         * Sets the tracked type: a chain begun with createBuilder() takes it from the customizer.
         */
        @SuppressWarnings("unchecked")
        public <U> BundleTrackerBuilder<U> customizer(UniformBundleTrackerCustomizer<U> customizer) {
            // The same builder instance is returned; only its compile-time type changes.
            BundleTrackerBuilder<U> builder = (BundleTrackerBuilder<U>) this;
            builder.customizer = customizer;
            return builder;
        }

        public BundleTrackerBuilder<T> bundleContext(BundleContext bundleContext) {
            this.bundleContext = bundleContext;
            return this;
        }

        public BundleTrackerBuilder<T> addFilter(BundleFilter<?> bundleFilter) {
            this.filters.add(bundleFilter);
            return this;
        }

        public BundleTrackerBuilder<T> bundleState(int state) {
            this.bundleState = state;
            return this;
        }

        public BundleTracker<T> get() {
            // Without a customizer no tracker is built and null is returned instead of an
            // exception.
            if (this.customizer == null) return null;
            if (customizer instanceof BundleContextAware) ((BundleContextAware)customizer).setBundleContext(bundleContext);
            for (BundleFilter<?> filter : filters) {
                if (filter instanceof BundleContextAware) ((BundleContextAware)filter).setBundleContext(bundleContext);
                // Filters are added to the customizer on each call, so calling get() twice adds
                // them twice.
                customizer.addFilter(filter);
            }
            return new BundleTracker<>(bundleContext, bundleState, customizer);
        }
    }

    /**
     * T is normally fixed later by customizer().
     */
    public static <T> BundleTrackerBuilder<T> createBuilder() {
        return new BundleTrackerBuilder<>();
    }
}
