/*
 * MBean for one legacy connector, typed at runtime with the connector namespace. Attribute getters
 * read straight from the wrapped ManagedLegacyConnector. Start and stop forward to the connector
 * helper with the connector's system and registered name.
 */
package ru.alrevia.platform.core.management.profile.support.legacy;

import javax.management.NotCompliantMBeanException;

import org.osgi.framework.BundleContext;

import ru.alrevia.esb.platform.base.management.core.api.AlreviaRuntimeTyped;
import ru.alrevia.esb.platform.base.management.core.utils.BundleAwareMBeanImpl;
import ru.alrevia.esb.platform.core.management.profile.helper.Helpers;

@AlreviaRuntimeTyped(name = ConnectorMBean.CAPABILITY_NAMESPACE)
public class LegacyConnectorMBeanImpl extends BundleAwareMBeanImpl<ManagedLegacyConnector, ConnectorMBean> implements ConnectorMBean {

	protected Helpers helpers;
	
	public LegacyConnectorMBeanImpl(BundleContext bundleContext, ManagedLegacyConnector managedObject, Helpers helpers) throws NotCompliantMBeanException {
		super(ConnectorMBean.class, managedObject);
		// bundleContext is an inherited field, assigned here rather than through the base
		// constructor.
		this.bundleContext = bundleContext;
		this.helpers = helpers;
	}

	@Override
	public String getFactoryId() {
		return managedObject.getFactoryId();
	}

	@Override
	public String getName() {
		return managedObject.getName();
	}

	@Override
	public String getRegisteredName() {
		return managedObject.getRegisteredName();
	}

	@Override
	public String getSystem() {
		return managedObject.getSystem();
	}

	@Override
	public String getClassifier() {
		return managedObject.getClassifier();
	}
	
	@Override
	public String getDisplayName() {
		return managedObject.getDisplayName();
	}

	@Override
	public String getDirection() {
		return managedObject.getDirection();
	}

	@Override
	public void start() throws Exception {
		// The connector is addressed within its system by its registered name (the bundleName
		// attribute), not by its connector name.
		helpers.connectorHelper.startConnector(managedObject.getSystem(), getRegisteredName());
	}

	@Override
	public void stop() throws Exception {
		// Stops through the same system and registered-name pair as start.
		helpers.connectorHelper.stopConnector(managedObject.getSystem(), getRegisteredName());
	}

	
}
