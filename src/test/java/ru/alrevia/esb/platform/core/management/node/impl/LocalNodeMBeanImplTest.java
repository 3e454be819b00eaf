/*
 * Checks LocalNodeMBeanImpl registered in a plain MBeanServer. Its version, ports and UI flag come
 * from mocked Karaf features and OSGi configurations. The node id and the cluster flag come from a
 * cluster data provider that is bound later. The second test checks the bind and unbind order when
 * one provider replaces another.
 */
package ru.alrevia.esb.platform.core.management.node.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.karaf.features.Feature;
import org.apache.karaf.features.FeaturesService;
import org.junit.jupiter.api.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import ru.alrevia.esb.platform.core.management.node.ClusterLocalNodeDataProvider;

class LocalNodeMBeanImplTest {

	/**
	 * Builds a provider as a dynamic proxy: getNodeId returns the given id, every method with a
	 * boolean result returns true, and every other method returns null.
	 */
	static ClusterLocalNodeDataProvider provider(String nodeId) {
		return (ClusterLocalNodeDataProvider) Proxy.newProxyInstance(LocalNodeMBeanImplTest.class.getClassLoader(),
				new Class<?>[] {ClusterLocalNodeDataProvider.class},
				(p, m, a) -> m.getName().equals("getNodeId") ? nodeId : m.getReturnType() == boolean.class ? true : null);
	}

	@Test
	void nodeAttributesOverJmx() throws Exception {
		LocalNodeMBeanImpl mbean = new LocalNodeMBeanImpl();
		// The features service and the configuration admin are set straight on package-visible
		// fields, since no container injects them here.
		mbean.featuresService = mock(FeaturesService.class);
		Feature feature = mock(Feature.class);
		when(feature.getVersion()).thenReturn("1.2.3");
		when(mbean.featuresService.getFeatures("alrevia-platform")).thenReturn(new Feature[] {feature});
		// No feature is found for the UI, so UIEnabled is expected to read false.
		when(mbean.featuresService.getFeatures("alrevia-ui")).thenReturn(new Feature[0]);
		when(mbean.featuresService.isInstalled(feature)).thenReturn(true);
		mbean.configurationAdmin = mock(ConfigurationAdmin.class);
		Configuration web = mock(Configuration.class);
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("org.osgi.service.http.port", "8181");
		when(web.getProperties()).thenReturn(props);
		when(mbean.configurationAdmin.getConfiguration("org.ops4j.pax.web", null)).thenReturn(web);
		// This configuration mock has no properties, and SshPort is then expected to read as an
		// empty string.
		when(mbean.configurationAdmin.getConfiguration("org.apache.karaf.shell", null)).thenReturn(mock(Configuration.class));

		MBeanServer server = MBeanServerFactory.newMBeanServer();
		ObjectName name = new ObjectName("ru.alrevia.esb:localNode=0.0.0.0");
		server.registerMBean(mbean, name);
		assertEquals("1.2.3", server.getAttribute(name, "AlreviaPlatformVersion"));
		assertEquals("8181", server.getAttribute(name, "HttpPort"));
		assertEquals("", server.getAttribute(name, "SshPort"));
		assertEquals(false, server.getAttribute(name, "UIEnabled"));
		assertEquals(null, server.getAttribute(name, "NodeId"));

		// A provider bound after registration shows up in the next reads through the server.
		mbean.setClusterLocalNodeDataProvider(provider("n1"));
		assertEquals("n1", server.getAttribute(name, "NodeId"));
		assertEquals(true, server.getAttribute(name, "ClusterEnabled"));
	}

	@Test
	void unbindOfReplacedProviderKeepsTheReplacement() throws Exception {
		LocalNodeMBeanImpl mbean = new LocalNodeMBeanImpl();
		ClusterLocalNodeDataProvider first = provider("first");
		ClusterLocalNodeDataProvider second = provider("second");
		mbean.setClusterLocalNodeDataProvider(first);
		// greedy replacement: the new provider is bound before the old one is unbound
		mbean.setClusterLocalNodeDataProvider(second);
		// The first provider is no longer the bound one, so unbinding it must leave the second in
		// place.
		mbean.unsetClusterLocalNodeDataProvider(first);
		assertEquals("second", mbean.getNodeId());
		mbean.unsetClusterLocalNodeDataProvider(second);
		assertEquals(null, mbean.getNodeId());
	}
}
