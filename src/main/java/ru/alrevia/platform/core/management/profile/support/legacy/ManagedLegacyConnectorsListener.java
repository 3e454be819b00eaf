/*
 * Maps the connector lists built for tracked bundles onto connector MBeans. It iterates each list,
 * keys every connector by name, and builds a LegacyConnectorMBeanImpl that shares the injected
 * helpers. Each MBean is named in JMX from the connector's system and name.
 */
package ru.alrevia.platform.core.management.profile.support.legacy;

import java.util.Iterator;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.base.management.core.utils.ManagedObjectsListener;
import ru.alrevia.esb.platform.core.management.profile.helper.Helpers;

public class ManagedLegacyConnectorsListener extends ManagedObjectsListener<List<ManagedLegacyConnector>, ManagedLegacyConnector, ConnectorMBean, LegacyConnectorMBeanImpl>{

	private final static Logger log = LoggerFactory.getLogger(ManagedLegacyConnectorsListener.class);
	
	protected Helpers helpers;
	
	public ManagedLegacyConnectorsListener(BundleContext bundleContext, Helpers helpers) {
		super(bundleContext, ConnectorMBean.class);
		this.helpers = helpers;
	}

	@Override
	protected Iterator<ManagedLegacyConnector> getIterator(List<ManagedLegacyConnector> managedObject) {
		return managedObject.iterator();
	}

	@Override
	protected String getKeyValue(ManagedLegacyConnector object) {
		// Connectors are keyed by name alone, so two with the same name in one list share a key.
		return object.getName();
	}

	@Override
	protected LegacyConnectorMBeanImpl createService(ManagedLegacyConnector managedObject) {
		try {
			return new LegacyConnectorMBeanImpl(bundleContext, managedObject, helpers);
		} catch (Exception e) {
			// The failure is logged and null is returned instead of the exception being rethrown.
			log.error("Error creating service", e);
			return null;
		}
	}
	
	@Override
	protected String getJmxObjectName(ManagedLegacyConnector managedObject) {
        // The connector's system is passed as the profile name, giving the profile qualifier for
        // that system, then section=connectors, then connector=name.
        return ConnectorMBean.Helper.getQualifier(managedObject.getSystem(), managedObject.getName()).getValue();
	}
	
}
