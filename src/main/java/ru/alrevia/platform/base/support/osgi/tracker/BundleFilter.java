/*
 * Decides whether a bundle is tracked: a null result rejects it, and a non-null result is stored
 * under the filter's id.
 */
package ru.alrevia.platform.base.support.osgi.tracker;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;

public interface BundleFilter<R> {

    String getFilterId();
    List<R> checkBundle(Bundle bundle, BundleEvent event);
}
