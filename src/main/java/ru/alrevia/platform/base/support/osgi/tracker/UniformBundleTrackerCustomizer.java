/*
 * Turns tracked bundles into managed objects for an OSGi BundleTracker. addingBundle runs the
 * filters in order and stops at the first null result, leaving the bundle untracked. Otherwise it
 * collects each filter's results under the filter's id, creates the object and lets subclasses
 * enrich it. It then notifies the optional listener. Modify and remove events only pass the stored
 * object on to the listener.
 */
package ru.alrevia.platform.base.support.osgi.tracker;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.util.tracker.BundleTrackerCustomizer;

public abstract class UniformBundleTrackerCustomizer<T> implements BundleTrackerCustomizer<T> {

    protected BundleTrackerCustomizerListener<T> listener;
    /**
     * Usually filled by the tracker builder's get().
     */
    protected List<BundleFilter<?>> filters = new LinkedList<>();

    public UniformBundleTrackerCustomizer() {
    }

    public UniformBundleTrackerCustomizer(BundleTrackerCustomizerListener<T> listener) {
        setListener(listener);

    }

    public BundleTrackerCustomizerListener<T> getListener() {
        return listener;
    }

    public void setListener(BundleTrackerCustomizerListener<T> listener) {
        this.listener = listener;
    }

    public void addFilter(BundleFilter<?> filter) {
        this.filters.add(filter);
    }

    public UniformBundleTrackerCustomizer<T> listener(BundleTrackerCustomizerListener<T> listener) {
        setListener(listener);
        return this;
    }

    public T addingBundle(Bundle bundle, BundleEvent event) {
        Map<String, List<?>> filterResults = new HashMap<>();
        for (BundleFilter<?> filter : filters) {
            List<?> result = filter.checkBundle(bundle, event);
            // Returning null tells BundleTracker not to track the bundle; later filters are
            // skipped and the listener is not called.
            if (result == null) return null; //one of the filters returns negative result
            // Filters sharing an id overwrite each other's results; with no filters the map stays
            // empty and every bundle reaches createManagedObject.
            filterResults.put(filter.getFilterId(), result);
        }
        T managedObject = createManagedObject(bundle, event, filterResults);
        // Runs after creation and before the listener sees the object, so enrichment is visible in
        // added().
        enrichManagedObject(bundle, event, filterResults, managedObject);
        if (listener != null) listener.added(managedObject);
        return managedObject;
    }

    protected abstract T createManagedObject(Bundle bundle, BundleEvent event, Map<String, List<?>> filterResults);

    /**
     * Does nothing by default; subclasses override it to add data from the filter results.
     */
    protected void enrichManagedObject(Bundle bundle, BundleEvent event, Map<String, List<?>> filterResults, T managedObject) {
    }

    /**
     * The object is the one addingBundle returned for this bundle.
     */
    public void modifiedBundle(Bundle bundle, BundleEvent event, T object) {
        if (listener != null) listener.modified(object);
    }

    public void removedBundle(Bundle bundle, BundleEvent event, T object) {
        if (listener != null) listener.removed(object);
    }
}
