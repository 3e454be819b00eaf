/*
 * Management view of one connector: read-only attributes describing it plus start and stop
 * operations, exported with annotation-enriched metadata. The nested helper builds a connector's
 * JMX qualifier by extending the connectors-section qualifier of a profile with the connector key.
 */
package ru.alrevia.platform.core.management.profile.support.legacy;

import ru.alrevia.esb.platform.base.management.core.Qualifier;
import ru.alrevia.esb.platform.base.management.core.api.Attribute;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.esb.platform.base.management.core.api.Operation;
import ru.alrevia.esb.platform.base.management.core.api.RuntimeTypedMBean;
import ru.alrevia.esb.platform.base.management.core.utils.BundleAwareMBean;

@MBeanAnnotated(
        policy = MBeanExportPolicy.ANNOTATION_ENRICH
		)
public interface ConnectorMBean extends BundleAwareMBean, RuntimeTypedMBean {

	/**
	 * Bundles declare connectors under this capability namespace. The manager filters on it, and
	 * the implementation uses it as its runtime type name.
	 */
	String CAPABILITY_NAMESPACE = "alrevia.runtime.connector";
        
    String CONNECTOR_KEY = "connector";
    String CONNECTOR_KEY_VALUE_DEFAULT = "default";
	
	@Attribute(desc = "Factory ID used to create the connector")
	String getFactoryId();

	@Attribute(desc = "Connector name")
	String getName();

	@Attribute(desc = "Connector registered name used in registry")
	String getRegisteredName();

	@Attribute(desc = "Connector system")
	String getSystem();

	@Attribute(desc = "Connector classifier")
	String getClassifier();

	@Attribute(desc = "Connector display name")
	String getDisplayName();

	@Attribute(desc = "Connector direction")
	String getDirection();

	@Operation(desc = "Starts the connector")
	void start() throws Exception;

	@Operation(desc = "Stops the connector")
	void stop() throws Exception;
	
	public interface Helper {
		
		public static Qualifier getQualifier(String profileName, String connectorName) {
			// Example: profile P and connector C yield P's profile qualifier, then
			// section=connectors, then connector=C.
			return ConnectorsMBean.Helper.getQualifier(profileName).qualifier(ConnectorMBean.CONNECTOR_KEY, connectorName);
		}
		
	}
}
