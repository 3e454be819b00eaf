package ru.alrevia.esb.platform.base.management.core.utils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.MBeanRegistration;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.support.osgi.tracker.BundleTrackerCustomizerListener;

/**
 * Registers one MBean service S (interface I) for each object M that a tracked bundle's managed
 * object T holds, with the jmx.objectname property that Karaf's MBean server publishes it under,
 * and unregisters them when the bundle goes away.
 */
public abstract class ManagedObjectsListener<T, M, I, S> implements BundleTrackerCustomizerListener<T> {

	private static final Logger log = LoggerFactory.getLogger(ManagedObjectsListener.class);

	protected BundleContext bundleContext;

	protected Class<I> mbeanInterface;

	protected final Map<String, ServiceRegistration<?>> registrations = new HashMap<>();

	public ManagedObjectsListener(BundleContext bundleContext, Class<I> mbeanInterface) {
		this.bundleContext = bundleContext;
		this.mbeanInterface = mbeanInterface;
	}

	protected abstract Iterator<M> getIterator(T managedObject);

	protected abstract String getKeyValue(M object);

	protected abstract S createService(M managedObject);

	protected abstract String getJmxObjectName(M managedObject);

	@Override
	public synchronized void added(T managedObject) {
		if (managedObject == null) {
			return;
		}
		Iterator<M> iterator = getIterator(managedObject);
		while (iterator.hasNext()) {
			M object = iterator.next();
			String key = getKeyValue(object);
			unregister(key);
			S service = createService(object);
			if (service == null) {
				continue;
			}
			Hashtable<String, Object> properties = new Hashtable<>();
			properties.put("jmx.objectname", getJmxObjectName(object));
			try {
				registrations.put(key, bundleContext.registerService(
						new String[] {mbeanInterface.getName(), DynamicMBean.class.getName(), MBeanRegistration.class.getName()},
						service, properties));
			} catch (Exception e) {
				log.error("Error registering MBean [" + key + "]", e);
			}
		}
	}

	/**
	 * The objects of a bundle do not change with its state, so their MBeans stay as they are.
	 */
	@Override
	public void modified(T managedObject) {
	}

	@Override
	public synchronized void removed(T managedObject) {
		if (managedObject == null) {
			return;
		}
		Iterator<M> iterator = getIterator(managedObject);
		while (iterator.hasNext()) {
			unregister(getKeyValue(iterator.next()));
		}
	}

	protected void unregister(String key) {
		ServiceRegistration<?> registration = registrations.remove(key);
		if (registration != null) {
			try {
				registration.unregister();
			} catch (IllegalStateException e) {
				// already gone with the bundle
			}
		}
	}
}
