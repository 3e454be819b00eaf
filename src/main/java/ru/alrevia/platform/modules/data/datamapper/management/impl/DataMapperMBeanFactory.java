/*
 * Publishes one JMX MBean for each DataMapper service whose isAlreviaEmbedded property is true.
 * Declarative Services binds such mappers dynamically through addEmbeddedMapper, which wraps each
 * one in EmbeddedDataMapperMBeanImpl and registers it as an OSGi service carrying a jmx.objectname
 * property. The registrations are kept in the synchronized embedded map, keyed by mapper, so that
 * removeEmbeddedMapper can withdraw them. The generic createMBean and createMBeans return nothing,
 * so other runtime objects get no bean from this factory.
 */
package ru.alrevia.platform.modules.data.datamapper.management.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeItemMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBeanFactory;
import ru.alrevia.platform.core.management.object.MBeanFactory;
import ru.alrevia.platform.core.management.object.factory.AbstractMBeanFactory;
import ru.alrevia.platform.modules.data.datamapper.management.AbstractDataMapperMBean;
import ru.alrevia.platform.modules.data.datamapper.management.EmbeddedDataMapperMBean;
import ru.alrevia.platform.modules.datamapper.DataMapper;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

@MBeanFactory(id = "data-mapper-factory", supportedTypes = {"alrevia.runtime.data-mapper"})
@Component(service = AlreviaRuntimeObjectMBeanFactory.class, immediate = true)
public class DataMapperMBeanFactory extends AbstractMBeanFactory {
	private static final Logger LOG = LoggerFactory.getLogger(DataMapperMBeanFactory.class);
	// It is read by the inner registration class on every bind. Constructor injection sets it
	// before any bind can run.
	protected BundleContext bundleContext;
	
	@Activate
	public DataMapperMBeanFactory(BundleContext bundleContext) {
		super();
		this.bundleContext = bundleContext;	
	}
 

	/** {@inheritDoc} */
	@Override
	public void activate(ComponentContext componentContext) {
		// Replaces the injected context with the bundle context of the activating component.
		bundleContext = componentContext.getBundleContext();
	}

	/** {@inheritDoc} */
	@Override
	public <T extends AlreviaRuntimeObjectMBean> T createMBean(AlreviaRuntimeObject alreviaRuntimeObject) {
		// A null result means that no runtime object passed in gets an MBean from this factory.
		return null; // We create MBeans for embedded maps only
	}

	/** {@inheritDoc} */
	@Override
	public List<? extends AlreviaRuntimeItemMBean> createMBeans() {
		return Collections.emptyList();
	}

	// The map is keyed by the mapper instance, so lookups on unbind depend on DataMapper equality.
	// It is wrapped as synchronized because dynamic bind and unbind calls can happen while the
	// component is active.
	protected Map<DataMapper, EmbeddedDataMapperRegistration> embedded = Collections.synchronizedMap(new HashMap<>());

	// Only mappers published with isAlreviaEmbedded=true are bound; each gets its own MBean,
	// withdrawn on unbind.
	@Reference(
			cardinality = ReferenceCardinality.MULTIPLE,
			policy = ReferencePolicy.DYNAMIC,
			policyOption = ReferencePolicyOption.GREEDY, unbind="removeEmbeddedMapper",
			target = "(isAlreviaEmbedded=true)"
	)
	public void addEmbeddedMapper(DataMapper dataMapper) {
		// If creating or registering the bean throws, the error is logged and the mapper is never
		// stored, so a later unbind finds no entry.
		try {
			EmbeddedDataMapperRegistration registration = new EmbeddedDataMapperRegistration();
			registration.register(dataMapper);
			embedded.put(dataMapper, registration);
		} catch (Exception e) {
			LOG.error(String.format("Error registering MBean for DataMapper: [%s]", dataMapper.getId()), e);
		}
	}
	public void removeEmbeddedMapper(DataMapper dataMapper) {
		try {
			EmbeddedDataMapperRegistration registration = embedded.get(dataMapper);
			// The entry is null when the earlier bind failed. In that case nothing is
			// unregistered, but the key is still removed below.
			if (registration != null) {
				registration.unregister();
			}
			embedded.remove(dataMapper);
		} catch (Exception e) {
			LOG.error(String.format("Error unregistering MBean for DataMapper: [%s]", dataMapper.getId()), e);
		}
	}


	// Pairs the bean built for one mapper with its service registration, so that unbind can
	// withdraw exactly that service.
	protected class EmbeddedDataMapperRegistration {
		ServiceRegistration<EmbeddedDataMapperMBean> registration;
		EmbeddedDataMapperMBeanImpl bean;

		protected void register(DataMapper dataMapper) throws Exception {
			bean = new EmbeddedDataMapperMBeanImpl(dataMapper);
			Hashtable<String, String> props = new Hashtable<String, String>();
			// The qualifier value of the mapper's id becomes the JMX object name.
			props.put("jmx.objectname", AbstractDataMapperMBean.getQualifier(dataMapper.getId()).getValue());
			try {
				registration = bundleContext.registerService(EmbeddedDataMapperMBean.class, bean, props);
			}
			catch (IllegalStateException e) {
				// Only an IllegalStateException whose message contains "Invalid BundleContext" is
				// swallowed, which leaves registration unset. Any other message, including an
				// empty one, is rethrown to addEmbeddedMapper.
				if (! CommonUtils.isValid(e.getMessage()) || ! e.getMessage().contains("Invalid BundleContext")) {
					throw e;
				}
			}
		}

		protected void unregister() {
			try {
				// Every exception is ignored here, for example the IllegalStateException that OSGi
				// throws for a registration that is already unregistered.
				registration.unregister();
			} catch (Exception e) {}
		}
	}
}
