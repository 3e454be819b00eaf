/*
 * Stateless helper that looks up platform services in the OSGi registry on every call, through the
 * context of the bundle that loaded this class. The getters return the service itself, or null
 * when there is no bundle context or no registration. The two existence checks borrow a service
 * only for one test and release it again, giving false when the service is missing.
 */
package ru.alrevia.platform.integration.applications.impl;

import java.util.function.Predicate;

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

	/**
	 * Created eagerly; the instance holds no state, so one shared instance serves every caller.
	 */
	private static final ServiceHelper INSTANCE = new ServiceHelper();

	public static ServiceHelper getInstance() {
		return INSTANCE;
	}

	protected <T> T getService(Class<T> serviceClass) {
		BundleContext context = getContext();
		if (context == null) {
			return null;
		}
		// When several services are registered under the class, getServiceReference picks the one
		// with the highest ranking.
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
		// True only when the runtime object service is present and returns an object for the id.
		return testService(AlreviaRuntimeObjectService.class, service -> service.getRuntimeObject(objectId) != null);
	}

	public boolean resourceExists(String location) {
		return testService(AlreviaResourceService.class, service -> {
			AlreviaResource resource = service.getResource(location);
			// The resource must both be returned and report that it exists.
			return resource != null && resource.exists();
		});
	}

	/**
	 * Tests the service once and releases it; false when it is not registered.
	 */
	private <T> boolean testService(Class<T> serviceClass, Predicate<T> test) {
		BundleContext context = getContext();
		ServiceReference<T> reference = context == null ? null : context.getServiceReference(serviceClass);
		// getService can still give null when the service was unregistered after its reference was
		// taken, and that case is handled like a missing service.
		T service = reference == null ? null : context.getService(reference);
		if (service == null) {
			return false;
		}
		try {
			return test.test(service);
		} finally {
			// Released in finally so the service's use count is dropped even when the test throws.
			context.ungetService(reference);
		}
	}

	private static BundleContext getContext() {
		// FrameworkUtil.getBundle gives null when the class was not loaded by a bundle, and
		// getBundleContext gives null when the bundle is not starting, active or stopping.
		Bundle bundle = FrameworkUtil.getBundle(ServiceHelper.class);
		return bundle == null ? null : bundle.getBundleContext();
	}
}
