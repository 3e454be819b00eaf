/*
 * Gives subclasses an Iterable that looks up the AlreviaExtension services registered at that
 * moment on each iterator() call. It gets those services from the bundle's context and ungets them
 * once iteration reaches its end.
 */
package ru.alrevia.platform.core.producer.executor.generationmodel.merge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import ru.alrevia.esb.platform.runtime.base.extensions.api.AlreviaExtension;

/**
 * Base of the merge processors: gives them the {@link AlreviaExtension} services registered at the
 * time of each iteration (none outside OSGi).
 */
public abstract class AbstractMergeProcessor implements MergeProcessor {

    protected Iterable<AlreviaExtension> alreviaExtensions = new Iterable<AlreviaExtension>() {
        @Override
        public Iterator<AlreviaExtension> iterator() {
            List<AlreviaExtension> result = new ArrayList<>();
            // FrameworkUtil gives null when the class was not loaded by a bundle, and an unstarted
            // bundle has no context; either way the iteration is empty.
            Bundle bundle = FrameworkUtil.getBundle(AbstractMergeProcessor.this.getClass());
            BundleContext context = bundle == null ? null : bundle.getBundleContext();
            if (context == null) {
                return result.iterator();
            }
            try {
                // A null filter matches every AlreviaExtension registration.
                Collection<ServiceReference<AlreviaExtension>> refs = context.getServiceReferences(AlreviaExtension.class, null);
                List<ServiceReference<AlreviaExtension>> got = new ArrayList<>();
                for (ServiceReference<AlreviaExtension> ref : refs) {
                    AlreviaExtension extension = context.getService(ref);
                    // getService gives null for a service unregistered since the lookup; such a
                    // reference is skipped and not recorded for release.
                    if (extension != null) {
                        result.add(extension);
                        got.add(ref);
                    }
                }
                // The services stay got while the caller iterates and are released once it has
                // seen the last one.
                Iterator<AlreviaExtension> extensions = result.iterator();
                return new Iterator<AlreviaExtension>() {
                    @Override
                    public boolean hasNext() {
                        boolean hasNext = extensions.hasNext();
                        // Release runs only when hasNext reports the end; clearing the list keeps
                        // later hasNext calls from releasing anything twice.
                        if (!hasNext) {
                            got.forEach(context::ungetService);
                            got.clear();
                        }
                        return hasNext;
                    }

                    @Override
                    public AlreviaExtension next() {
                        return extensions.next();
                    }
                };
            } catch (Exception e) {
                // iterator() cannot declare checked exceptions, so a failed lookup is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
    };
}
