/*
 * Exposes a system profile's in- and out-connectors by tracking OSGi services whose "system"
 * property equals the profile's ID. activate builds and opens one tracker per connector interface,
 * each with its own customizer, and the getters read what is tracked at call time.
 * setBundleContext must run before activate, and deactivate closes the trackers.
 */
package ru.alrevia.platform.profiles.runtime.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jline.utils.Log;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

import ru.alrevia.platform.profiles.runtime.Connector;
import ru.alrevia.platform.profiles.runtime.InConnector;
import ru.alrevia.platform.profiles.runtime.OutConnector;
import ru.alrevia.platform.profiles.runtime.SystemProfile;

public class SystemProfileImpl extends AbstractProfile implements SystemProfile {
	protected BundleContext bundleContext;
	
	protected ConnectorServiceTracker<InConnector> inConnectorsTracker;
	protected ConnectorServiceTracker<OutConnector> outConnectorsTracker;
	
	public void activate() {
		// Closes trackers from any earlier activation before replacing them.
		deactivate();
		inConnectorsTracker = new ConnectorServiceTracker<InConnector>(InConnector.class);
		outConnectorsTracker = new ConnectorServiceTracker<OutConnector>(OutConnector.class);
	}

	public void deactivate() {
		if (inConnectorsTracker != null && inConnectorsTracker.serviceTracker != null)
			inConnectorsTracker.serviceTracker.close();
		if (outConnectorsTracker != null && outConnectorsTracker.serviceTracker != null)
			outConnectorsTracker.serviceTracker.close();
	}

	@Override
	public List<InConnector> getInConnectors() {
		// Requires activate to have run first; the list is rebuilt from the tracker on each call.
		return inConnectorsTracker.getServices();
	}

	@Override
	public List<OutConnector> getOutConnectors() {
		return outConnectorsTracker.getServices();
	}
	
	@Override
	public OutConnector getDefaultOutConnector() {
		// Always null, meaning no default out-connector applies to this profile.
		return null;
	}
	
	public void setBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	protected class ConnectorServiceTracker<T extends Connector> {
		ServiceTracker<T, T> serviceTracker;
		Class<T> serviceClass;
		
		/**
		 * Failures while building the filter or opening the tracker are logged, not thrown, so
		 * activate still completes.
		 */
		public ConnectorServiceTracker(Class<T> clazz) {
			serviceClass = clazz;
			Filter filter;
			try {
				filter = createFilter(clazz);
				serviceTracker = new ServiceTracker<T, T>(bundleContext, filter, new ConnectorServiceTrackerCustomizer<T>());
			    // Passing true tracks matching services from all bundles, even those whose
			    // interface classes differ from this bundle's view.
			    serviceTracker.open(true);
			} catch (Exception e) {
				Log.error("Error creating service tracker for ["+SystemProfileImpl.this.getId()+"]", e);
			}
		}
		
		/**
		 * Only services registered with a "system" property equal to this profile's ID match. For
		 * ID "sys1":
		 * (&(objectClass=ru.alrevia.platform.profiles.runtime.OutConnector)(system=sys1)).
		 */
		protected Filter createFilter(Class<T> clazz) throws InvalidSyntaxException {
			return bundleContext.createFilter(String.format("(&(%s=%s)(system=%s))", 
					Constants.OBJECTCLASS,
					clazz.getName(),
					getId()));
		}
		
		@SuppressWarnings("unchecked")
		public List<T> getServices() {
			// ServiceTracker returns null, not an empty array, when nothing is tracked; otherwise
			// the elements are cast to T in a fresh list.
			Object[] services = serviceTracker.getServices();
			if (services == null)
				return Collections.emptyList();
			return Arrays.asList(services).stream()
					.map(service -> (T) service)
					.collect(Collectors.toList());
		}
	}
	
	/**
	 * Records each tracked connector by its ID in insertion order; a second connector with the
	 * same ID replaces the first in storage.
	 */
	protected class ConnectorServiceTrackerCustomizer<T extends Connector> implements ServiceTrackerCustomizer<T, T> {
	    protected Map<String, T> storage = new LinkedHashMap<>();
		
	    public synchronized T addingService(ServiceReference<T> reference) {
	        // Obtains the service object, released in removedService via ungetService; returning
	        // it tells the tracker to track this service.
	        T service = bundleContext.getService(reference);
	        synchronized (storage) {
	            storage.put(service.getId(), service);
	        }
	        return service;
	    }
	 
	    public synchronized void modifiedService(ServiceReference<T> reference, T service) {
	    }
	 
	    public synchronized void removedService(ServiceReference<T> reference, T service) {
	        synchronized (storage) {
	            storage.remove(service.getId());
	        }
	        bundleContext.ungetService(reference);
	    }
	}
}
