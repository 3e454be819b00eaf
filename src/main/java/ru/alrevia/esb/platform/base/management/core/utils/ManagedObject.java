package ru.alrevia.esb.platform.base.management.core.utils;

import org.osgi.framework.Bundle;

/**
 * An object found in a tracked bundle. ExtendedBundleTrackerCustomizer.enrich gives it its
 * bundle.
 */
public class ManagedObject {

	protected Bundle bundle;

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}
}
