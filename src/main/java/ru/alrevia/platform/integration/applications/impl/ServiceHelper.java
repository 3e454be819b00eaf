package ru.alrevia.platform.integration.applications.impl;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import ru.alrevia.base.generator.template.TemplateService;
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

	public TemplateService getTemplateService() {
		return getService(TemplateService.class);
	}

	public boolean objectExists(String objectId) {
		BundleContext context = getContext();
		ServiceReference<AlreviaRuntimeObjectService> reference = context == null ? null
				: context.getServiceReference(AlreviaRuntimeObjectService.class);
		AlreviaRuntimeObjectService service = reference == null ? null : context.getService(reference);
		try {
			return service != null && service.getRuntimeObject(objectId) != null;
		} finally {
			if (service != null) {
				context.ungetService(reference);
			}
		}
	}

	public boolean resourceExists(String location) {
		BundleContext context = getContext();
		ServiceReference<AlreviaResourceService> reference = context == null ? null
				: context.getServiceReference(AlreviaResourceService.class);
		AlreviaResourceService service = reference == null ? null : context.getService(reference);
		try {
			AlreviaResource resource = service == null ? null : service.getResource(location);
			return resource != null && resource.exists();
		} finally {
			if (service != null) {
				context.ungetService(reference);
			}
		}
	}

	private static BundleContext getContext() {
		Bundle bundle = FrameworkUtil.getBundle(ServiceHelper.class);
		return bundle == null ? null : bundle.getBundleContext();
	}
}
