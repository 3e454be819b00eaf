/*
 * Runs a value through the component library transformations that fit its context. process builds
 * one parameter map from the call properties and asks the library manager for the transformations
 * whose filters match that map. It then hands the value to the producing processor service once
 * per transformation, with each output feeding the next call. The processor registers under the
 * component-library protocol name.
 */
package ru.alrevia.platform.routes.design.library;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.core.producer.resources.AlreviaResourceProducingProcessor;
import ru.alrevia.platform.core.producer.resources.AlreviaResourceProducingProcessorService;

@Component(immediate = true, service = {AlreviaResourceProducingProcessor.class})
public class ComponentLibraryResourceProcessor implements AlreviaResourceProducingProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(ComponentLibraryResourceProcessor.class);

	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	AlreviaResourceProducingProcessorService producingProcessorService;

	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	ComponentLibraryManager componentLibraryManager;

	@Override
	public String getName() {
		return ComponentLibrary.COMPONENT_LIBRARY_RESOURCE_PROTOCOL;
	}

	@Override
	public Object process(Object value, Map<String, Object> properties) throws Exception {
		LOG.debug("\n\t ComponentLibraryResourceProcessor:");
		LOG.debug("\n\t" + properties.toString());

		Map<String, Object> parameters;
		// A Map under resourceContext becomes the base, copied so that later puts leave the
		// caller's map alone; otherwise the whole properties map is the base.
		if (properties.containsKey("resourceContext") && properties.get("resourceContext") instanceof Map) {
			parameters = new HashMap<>((Map<String, Object>) properties.get("resourceContext"));
		} else {
			parameters = new HashMap<>(properties);
		}

		// Entries under parameters override base keys: resourceContext {a:1} with parameters {a:2,
		// b:3} yields {a:2, b:3}.
		if (properties.containsKey("parameters") && properties.get("parameters") instanceof Map) {
			// ToDo: merge or replace?
			parameters.putAll((Map<String, Object>) properties.get("parameters"));
		}

		List<ComponentLibrary.Transformation> transformations = componentLibraryManager
				.getTransformationsForContext(parameters);

		LOG.debug("\n\t TO APPLY:\n\tTRANSFORMATIONS:\n\t" + transformations.stream()
				.map(t -> "[" + t.getProcessor() + "] " + t.getSource())
				.collect(Collectors.joining("\n\t")));

		// Transformations run in the manager's list order; with none, the input value is returned
		// unchanged.
		Object result = value;
		for (ComponentLibrary.Transformation transformation : transformations) {
			// Each step gets a fresh map; source is the resolved url, and the same merged
			// parameters go to every step.
			Map<String, Object> processorProperties = new HashMap<>();
			processorProperties.put("processor", transformation.getProcessor());
			processorProperties.put("source", transformation.getSourceUrl());
			processorProperties.put("parameters", parameters);

			LOG.debug("\n EXEC TRANSFORM: [{}]/[{}]/[{}]/[{}]\nWITH PROPERTIES:\n{}",
					transformation.getSourceUrl(),
					transformation.getProcessor(),
					transformation.getSchema().getRoot(),
					transformation.getSchema().getLibrary().getName(),
					processorProperties);

			result = producingProcessorService.process(result, processorProperties);
		}

		return result;
	}
}
