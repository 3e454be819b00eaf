/*
 * Once activated, opens a bundle tracker over every bundle offering capabilities in the connector
 * namespace, in any state except uninstalled. The customizer turns each bundle's capabilities into
 * connector objects, and the listener turns those into connector MBeans. Deactivation closes the
 * tracker.
 */
package ru.alrevia.platform.core.management.profile.support.legacy;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.CollectionType;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.util.tracker.BundleTracker;

import ru.alrevia.esb.platform.core.management.profile.helper.Helpers;
import ru.alrevia.platform.base.support.osgi.tracker.BundleTrackerUtils;
import ru.alrevia.platform.base.support.osgi.tracker.filter.BundleCapabilityFilter;

@Component(service = LegacyConnectorManager.class, immediate = true)
public class LegacyConnectorManager {
	public static final String CAPABILITY_NAMESPACE = ConnectorMBean.CAPABILITY_NAMESPACE;
	
	protected BundleTracker<List<ManagedLegacyConnector>> connectorTracker;
	protected BundleContext bundleContext;
	
	/**
	 * Static mandatory reference: activate runs only after Helpers is bound, and that instance is
	 * handed to the listener.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY, service = Helpers.class, collectionType = CollectionType.SERVICE)	
	Helpers helpers;
	
	@Deactivate
	public void deactivate() {
		if (connectorTracker != null) {
			// The field is cleared after closing, so a repeated deactivate does nothing.
			connectorTracker.close();
			connectorTracker = null;
		}
	}
	
	@Activate
	public void activate(ComponentContext componentContext) {
		bundleContext = componentContext.getBundleContext();

		connectorTracker = BundleTrackerUtils.createBuilder()
			.customizer(
				new DeployedLegacyConnectorCustomizer()
				.listener(new ManagedLegacyConnectorsListener(bundleContext, helpers))
			)
			.addFilter(new BundleCapabilityFilter().namespace(CAPABILITY_NAMESPACE))
			.bundleContext(bundleContext)
			.bundleState(Bundle.INSTALLED | Bundle.RESOLVED | Bundle.STARTING | Bundle.STOPPING | Bundle.ACTIVE)
			.get();
		// Nothing is tracked until open is called on the fully built tracker.
		connectorTracker.open();
		

	}

}
