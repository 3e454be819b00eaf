/*
 * Drives the legacy connector path from a bundle's capabilities to a JMX MBean.
 * DeployedLegacyConnectorCustomizer gets the bundle's capabilities from its filter and keeps those
 * that describe a legacy connector, and ManagedLegacyConnectorsListener registers an MBean service
 * for each one through the bundle context. The test captures the registered object, puts it into a
 * standalone MBeanServer to read attributes and invoke stop and start, and these calls reach the
 * ConnectorManager held by Helpers. Removing the bundle has to unregister that service.
 */
package ru.alrevia.platform.core.management.profile.support.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.wiring.BundleCapability;

import ru.alrevia.esb.platform.core.management.profile.helper.Helpers;
import ru.alrevia.platform.base.support.osgi.tracker.BundleFilter;

class LegacyConnectorMBeanTest {

	/**
	 * Only getAttributes is stubbed, which is all the customizer reads from a capability here.
	 */
	static BundleCapability capability(Map<String, Object> attributes) {
		BundleCapability capability = mock(BundleCapability.class);
		when(capability.getAttributes()).thenReturn(attributes);
		return capability;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Test
	void declaredConnectorGetsAnMBeanThatStartsAndStops() throws Exception {
		BundleContext context = mock(BundleContext.class);
		ServiceRegistration registration = mock(ServiceRegistration.class);
		// Returning the mocked registration lets the test check at the end that removing the
		// bundle unregisters it.
		when(context.registerService(any(String[].class), any(), any(Dictionary.class))).thenReturn(registration);
		Bundle bundle = mock(Bundle.class);
		when(bundle.getBundleId()).thenReturn(42L);
		// c1 and c2 both carry a name and a system, while c3 has only a name; the object name
		// checked below shows that c1 is the one that yields a connector.
		List<BundleCapability> capabilities = List.of(
				capability(Map.of("name", "c1", "system", "sys1", "templateId", "t", "factory", "f", "bundleName", "conn.bundle", "direction", "in")),
				capability(Map.of("name", "c2", "system", "sys1", "objectId", "o", "factory", "f")),
				capability(Map.of("name", "c3")));
		List<String> calls = new ArrayList<>();
		Helpers helpers = new Helpers();
		// Records each start and stop call in order; adding and removing do nothing.
		helpers.connectorHelper = new ConnectorManager() {
			public void addConnector(String system, String name, Map<String, String> properties) { }
			public void removeConnector(String system, String name) { }
			public void startConnector(String system, String name) { calls.add("start " + system + " " + name); }
			public void stopConnector(String system, String name) { calls.add("stop " + system + " " + name); }
		};

		DeployedLegacyConnectorCustomizer customizer = new DeployedLegacyConnectorCustomizer();
		customizer.listener(new ManagedLegacyConnectorsListener(context, helpers));
		// The filter returns the same fixed list whatever bundle or event it is given.
		customizer.addFilter(new BundleFilter<BundleCapability>() {
			public String getFilterId() { return "bundle.capabilities"; }
			public List<BundleCapability> checkBundle(Bundle b, BundleEvent e) { return capabilities; }
		});
		List<ManagedLegacyConnector> tracked = customizer.addingBundle(bundle, null);
		assertEquals(1, tracked.size(), "only the legacy capability with name and system counts");

		ArgumentCaptor<Object> service = ArgumentCaptor.forClass(Object.class);
		ArgumentCaptor<Dictionary> properties = ArgumentCaptor.forClass(Dictionary.class);
		// The MBean is published under three interface names at once: connector MBean,
		// DynamicMBean and MBeanRegistration.
		verify(context).registerService(eq(new String[] {ConnectorMBean.class.getName(), DynamicMBean.class.getName(), MBeanRegistration.class.getName()}),
				service.capture(), properties.capture());
		String name = (String) properties.getValue().get("jmx.objectname");
		// Traced: profile comes from the system sys1, connector from the name c1, and localNode is
		// 0.0.0.0.
		assertEquals("ru.alrevia.esb:localNode=0.0.0.0,group=runtime,profile=sys1,section=connectors,connector=c1", name);

		MBeanServer server = MBeanServerFactory.newMBeanServer();
		// Registering the captured object in a fresh server lets JMX dispatch attribute reads and
		// operations to it the way a platform server would.
		server.registerMBean(service.getValue(), new ObjectName(name));
		assertEquals("f", server.getAttribute(new ObjectName(name), "FactoryId"));
		// FactoryId comes from the capability's factory attribute, BundleId from the mocked
		// bundle's id 42.
		assertEquals(42L, server.getAttribute(new ObjectName(name), "BundleId"));
		assertEquals("alrevia.runtime.connector", server.getAttribute(new ObjectName(name), "RuntimeType"));
		server.invoke(new ObjectName(name), "stop", null, null);
		server.invoke(new ObjectName(name), "start", null, null);
		// Stop and start address the connector by system and bundleName, conn.bundle, not by the
		// capability name c1.
		assertEquals(List.of("stop sys1 conn.bundle", "start sys1 conn.bundle"), calls);

		// The list returned by addingBundle is passed back so the customizer knows which
		// registrations to drop.
		customizer.removedBundle(bundle, null, tracked);
		verify(registration).unregister();
	}
}
