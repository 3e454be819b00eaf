package ru.alrevia.platform.integration.applications.impl;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectService;

/**
 * Finds the platform services the application classes use, at the time of the call; null when a
 * service is not registered (or outside OSGi).
 */
public class ServiceHelper {

	private static final ServiceHelper INSTANCE = new ServiceHelper();

	public static ServiceHelper getInstance() {
		return INSTANCE;
	}

	protected <T> T getService(Class<T> serviceClass) {
		Bundle bundle = FrameworkUtil.getBundle(ServiceHelper.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context == null) {
			return null;
		}
		ServiceReference<T> reference = context.getServiceReference(serviceClass);
		return reference == null ? null : context.getService(reference);
	}

	public AlreviaRuntimeObjectService getAlreviaRuntimeObjectService() {
		return getService(AlreviaRuntimeObjectService.class);
	}

	public AlreviaResourceService getAlreviaResourceService() {
		return getService(AlreviaResourceService.class);
	}

	public boolean objectExists(String objectId) {
		AlreviaRuntimeObjectService service = getAlreviaRuntimeObjectService();
		return service != null && service.getRuntimeObject(objectId) != null;
	}

	public boolean resourceExists(String location) {
		AlreviaResourceService service = getAlreviaResourceService();
		AlreviaResource resource = service == null ? null : service.getResource(location);
		return resource != null && resource.exists();
	}
}
