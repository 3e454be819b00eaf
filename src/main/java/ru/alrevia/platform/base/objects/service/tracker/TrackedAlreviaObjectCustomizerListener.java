/*
 * Passes each bundle's list of objects to the object service: added lists go to addObjects and
 * removed lists go to removeObjects.
 */
package ru.alrevia.platform.base.objects.service.tracker;

import java.util.List;

import ru.alrevia.platform.base.objects.service.impl.AlreviaObjectServiceImpl;
import ru.alrevia.platform.base.objects.service.impl.TrackedAlreviaObject;
import ru.alrevia.platform.base.support.osgi.tracker.BundleTrackerCustomizerListener;

/**
 * Listener which adds tracked objects to and removes them from {@link AlreviaObjectServiceImpl}
 */
public class TrackedAlreviaObjectCustomizerListener implements BundleTrackerCustomizerListener<List<TrackedAlreviaObject>> {

	protected AlreviaObjectServiceImpl objectServiceImpl;
	
	public TrackedAlreviaObjectCustomizerListener(AlreviaObjectServiceImpl objectServiceImpl) {
		super();
		this.objectServiceImpl = objectServiceImpl;
	}

	@Override
	public void added(List<TrackedAlreviaObject> managedObject) {
		objectServiceImpl.addObjects(managedObject);
	}

	/**
	 * The list is not forwarded, so a modification event leaves the service unchanged.
	 */
	@Override
	public void modified(List<TrackedAlreviaObject> managedObject) {
		//nothing to do here
	}

	@Override
	public void removed(List<TrackedAlreviaObject> managedObject) {
		objectServiceImpl.removeObjects(managedObject);
	}

}
