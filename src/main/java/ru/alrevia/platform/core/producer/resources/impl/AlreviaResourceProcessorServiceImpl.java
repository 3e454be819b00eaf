/*
 * Dispatches a value to a processor chosen by name from a live registry of OSGi services. The
 * framework binds and unbinds each AlreviaResourceProducingProcessor as it appears or leaves,
 * keeping processorsMap keyed by getName(). process reads the PROP_PROCESSOR entry of the
 * properties, looks the name up under the same lock, and delegates. It passes the value through
 * untouched when no name is given or none matches. Activation also publishes the component through
 * a static accessor for code outside the service registry.
 */
package ru.alrevia.platform.core.producer.resources.impl;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.CollectionType;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.core.producer.resources.AlreviaResourceProcessor;
import ru.alrevia.platform.core.producer.resources.AlreviaResourceProducingProcessor;
import ru.alrevia.platform.core.producer.resources.AlreviaResourceProducingProcessorService;

@Component( service = AlreviaResourceProducingProcessorService.class, immediate = true )
public class AlreviaResourceProcessorServiceImpl implements AlreviaResourceProducingProcessorService {
	
	private static final Logger log = LoggerFactory.getLogger(AlreviaResourceProcessorServiceImpl.class);
	
	// ===========================================================================================================================	
	protected static AlreviaResourceProducingProcessorService _INSTANCE = null;
	
	/**
	 * Returns null until the framework has activated the component.
	 */
	public static AlreviaResourceProducingProcessorService getInstance() {
		return _INSTANCE;
	}
	// ---------------------------------------------------------------------------------------------------------------------------
	
	protected Map<String, AlreviaResourceProducingProcessor> processorsMap = new HashMap<String, AlreviaResourceProducingProcessor>();
	
	@Activate
	public void activate() {
		_INSTANCE = this;
	}
	
	@Reference(
		cardinality = ReferenceCardinality.MULTIPLE,
		collectionType = CollectionType.SERVICE,
		policy = ReferencePolicy.DYNAMIC,
		policyOption = ReferencePolicyOption.GREEDY,
		unbind = "removeProcessor"
	)
	public void addProcessor(AlreviaResourceProducingProcessor processor) {
		synchronized (processorsMap) {
			// A second processor with the same name replaces the first, so the last one bound
			// wins.
			processorsMap.put(processor.getName(), processor);
		}
	}
	
	public void removeProcessor(AlreviaResourceProducingProcessor processor) {
		synchronized (processorsMap) {
			// The two-argument remove drops the entry only if it still maps to this instance, so
			// unbinding a replaced processor leaves its successor registered.
			processorsMap.remove(processor.getName(), processor);
		}
	}
	
	@Override
	public Object process(Object value, Map<String, Object> properties) throws Exception {
		final Object val = properties.get(AlreviaResourceProcessor.PROP_PROCESSOR);
		if (val == null) {
			return value;
		}
		// Any non-null value is accepted; for example, an Integer 5 is looked up as "5".
		final String processorName = val.toString();
		final AlreviaResourceProducingProcessor processor;
		synchronized (processorsMap) {
			processor = processorsMap.get(processorName);
		}
		if (processor == null) {
			log.warn("Unknown processor [{}] in [{}]", processorName, properties);
			return value;
		}
		return processor.process(value, properties);
	}
}
