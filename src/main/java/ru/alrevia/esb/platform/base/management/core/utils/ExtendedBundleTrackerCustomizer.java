package ru.alrevia.esb.platform.base.management.core.utils;

import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;

import ru.alrevia.platform.base.support.osgi.tracker.UniformBundleTrackerCustomizer;

/**
 * A bundle tracker customizer whose managed object T may hold several objects; each of them is
 * enriched with the data of the bundle it came from.
 */
public abstract class ExtendedBundleTrackerCustomizer<T> extends UniformBundleTrackerCustomizer<T> {

	/**
	 * Gives a ManagedObject its bundle; other objects are left as they are.
	 */
	protected void enrich(Bundle bundle, BundleEvent event, Map<String, List<?>> filterResults, Object managed) {
		if (managed instanceof ManagedObject) {
			((ManagedObject) managed).setBundle(bundle);
		}
	}
}
