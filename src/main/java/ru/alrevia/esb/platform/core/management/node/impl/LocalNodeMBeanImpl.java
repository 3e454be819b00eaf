/*
 * Publishes the local node's attributes as a managed bean inside an OSGi container. Each NodeMBean
 * getter asks getActiveDataProvider for a source. That source is a cluster-supplied provider while
 * one is bound; otherwise it is the inner local provider. The local provider reads the platform
 * and UI versions from the installed Karaf features and the HTTP and SSH ports from
 * ConfigurationAdmin. It returns fixed false or null values for every cluster and messaging field.
 * The two mandatory references must be bound before any getter runs.
 */
package ru.alrevia.esb.platform.core.management.node.impl;

import java.io.IOException;

import javax.management.DynamicMBean;
import javax.management.MBeanRegistration;
import javax.management.NotCompliantMBeanException;

import org.apache.karaf.features.Feature;
import org.apache.karaf.features.FeaturesService;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.osgi.service.component.annotations.ServiceScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.base.management.core.api.AnnotatedMBean;
import ru.alrevia.esb.platform.core.management.node.ClusterLocalNodeDataProvider;
import ru.alrevia.esb.platform.core.management.node.LocalNodeMBean;
import ru.alrevia.esb.platform.core.management.node.NodeDataProvider;
import ru.alrevia.esb.platform.core.management.node.NodeDataProviderAware;
import ru.alrevia.platform.base.support.CommonUtils;

/**
 * A singleton, immediate component: it is activated as soon as both mandatory references resolve,
 * and it is published under all four interfaces with a fixed jmx.objectname property.
 */
@Component(service = {DynamicMBean.class, MBeanRegistration.class, LocalNodeMBean.class, NodeDataProviderAware.class},
property= {
		"jmx.objectname=ru.alrevia.esb:localNode=0.0.0.0"
},
scope = ServiceScope.SINGLETON,  immediate = true)
public class LocalNodeMBeanImpl extends AnnotatedMBean<LocalNodeMBean> implements LocalNodeMBean, NodeDataProviderAware {

	private static final Logger log = LoggerFactory.getLogger(LocalNodeMBeanImpl.class);
	
	// Feature names looked up in FeaturesService; the UI feature's presence decides isUIEnabled.
	public final static String ALREVIA_PLATFORM_FEATURE_NAME = "alrevia-platform";
	public final static String ALREVIA_UI_FEATURE_NAME = "alrevia-ui";
	
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	FeaturesService featuresService;
	
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	ConfigurationAdmin configurationAdmin;
	
	// Volatile because the dynamic bind and unbind callbacks can run on another thread while
	// getters read it.
	protected volatile ClusterLocalNodeDataProvider clusterLocalNodeDataProvider = null;
	
	// A dynamic, greedy, optional reference, so a provider can appear, vanish or be replaced at
	// runtime without reactivating this component.
	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY, unbind = "unsetClusterLocalNodeDataProvider")
	public void setClusterLocalNodeDataProvider(ClusterLocalNodeDataProvider clusterCurrentNodeMBean) {
		this.clusterLocalNodeDataProvider = clusterCurrentNodeMBean;
	}

	// Clears the field only when the provider passed in is the one held: a greedy replacement is
	// bound before the old provider is unbound.
	public void unsetClusterLocalNodeDataProvider(ClusterLocalNodeDataProvider clusterCurrentNodeMBean) {
		if (this.clusterLocalNodeDataProvider == clusterCurrentNodeMBean) {
			this.clusterLocalNodeDataProvider = null;
		}
	}

	// An inner instance, so its getters reach this object's FeaturesService and
	// ConfigurationAdmin.
	protected LocalMBeanDataProvider dataProvider = new LocalMBeanDataProvider();

	
	public LocalNodeMBeanImpl() throws NotCompliantMBeanException {
		super(LocalNodeMBean.class);
	}
	
	// Returns the version of the first installed feature among all versions found under the name.
	// The result is an empty string when none is installed or when any exception is thrown, and
	// that exception is logged.
	protected String getInstalledFeatureVersion(String featureName) {
		String result = "";
		Feature[] features;
		try {
			features = featuresService.getFeatures(featureName);
			for (int i=0; i<features.length; i++) {
				if (featuresService.isInstalled(features[i])) {					
					result = features[i].getVersion();
					break;
				}				
			}
			return result;
		} catch (Exception e) {
    		log.error("Error getting feature: "+featureName, e);
		}
		return result;
	}

	// Reads one property of a configuration PID. An IOException or a configuration with null
	// properties yields an empty string.
	protected String getConfigurationValue(String pid, String name) {
		String result = "";
		Configuration config;
		try {
			config = configurationAdmin.getConfiguration(pid, null);
		} catch (IOException e) {
    		log.error("Error getting configuration: "+pid, e);
    		return result;
		}
		// a configuration that was never updated has no properties
		if (config == null || config.getProperties() == null) {
			return "";
		}
		// Dictionary lookup, so a property that is not set gives null rather than an empty string.
		return (String)config.getProperties().get(name);		
	}
	
	
	// Fallback source used while no cluster provider is bound; only the first four attributes come
	// from real data.
	protected class LocalMBeanDataProvider implements NodeDataProvider {

		@Override
		public String getAlreviaPlatformVersion() {
			return getInstalledFeatureVersion(ALREVIA_PLATFORM_FEATURE_NAME);
		}

		@Override
		public String getHttpPort() {
			return getConfigurationValue("org.ops4j.pax.web", "org.osgi.service.http.port");			
		}

		@Override
		public String getSshPort() {
			return getConfigurationValue("org.apache.karaf.shell", "sshPort");
		}

		@Override
		public boolean isUIEnabled() {
			// The feature lookup gives an empty string when the UI feature is not installed, and
			// CommonUtils.isValid decides the flag from that string.
			return CommonUtils.isValid(getInstalledFeatureVersion(ALREVIA_UI_FEATURE_NAME));
		}

		/**
		 * Without a cluster provider, the node reports no cluster, no cluster address or id, and
		 * no started consumer or producer.
		 */
		@Override
		public boolean isClusterEnabled() {
			return false;
		}

		@Override
		public String getClusterIP() {
			return null;
		}

		@Override
		public String getClusterPort() {
			return null;
		}

		@Override
		public String getNodeId() {
			return null;
		}

		@Override
		public boolean isConsumerStarted() {
			return false;
		}

		@Override
		public boolean isProducerStarted() {
			return false;
		}
		
	}


	// Always the local provider, even while a cluster provider is bound, unlike the attribute
	// getters below.
	@Override
	public NodeDataProvider getDataProvider() {
		return dataProvider; 
	}
	
	// Chooses the source for every attribute getter. For example, with a cluster provider bound,
	// getHttpPort returns that provider's value; after it is unbound, it returns the port from the
	// local configuration again.
	protected NodeDataProvider getActiveDataProvider() {
		// Reads the volatile field once, so an unbind between the null check and the return cannot
		// make this return null.
		ClusterLocalNodeDataProvider provider = clusterLocalNodeDataProvider;
		if (provider == null) {
			return dataProvider;
		}
		else {
			return provider;
		}
	}
	
	// Each getter from here on delegates unchanged to the provider chosen at the moment of the
	// call.
	@Override
	public String getAlreviaPlatformVersion() {
		return getActiveDataProvider().getAlreviaPlatformVersion();
	}

	@Override
	public String getHttpPort() {
		return getActiveDataProvider().getHttpPort();
	}

	@Override
	public String getSshPort() {
		return getActiveDataProvider().getSshPort();
	}

	@Override
	public boolean isUIEnabled() {
		return getActiveDataProvider().isUIEnabled();
	}

	@Override
	public boolean isClusterEnabled() {
		return getActiveDataProvider().isClusterEnabled();
	}

	@Override
	public String getClusterIP() {
		return getActiveDataProvider().getClusterIP();
	}

	@Override
	public String getClusterPort() {
		return getActiveDataProvider().getClusterPort();
	}

	@Override
	public String getNodeId() {
		return getActiveDataProvider().getNodeId();
	}

	@Override
	public boolean isConsumerStarted() {
		return getActiveDataProvider().isConsumerStarted();
	}

	@Override
	public boolean isProducerStarted() {
		return getActiveDataProvider().isProducerStarted();
	}

	
}
