/*
 * Callbacks for the managed object a tracker customizer creates, updates or drops for a bundle.
 */
package ru.alrevia.platform.base.support.osgi.tracker;

public interface BundleTrackerCustomizerListener<T> {

	void added(T managedObject);

	void modified(T managedObject);

	void removed(T managedObject);
}
