/*
 * Finds templates among the Template services the component runtime injects; with dynamic multiple
 * cardinality the list is replaced as services come and go, so each lookup sees the current set.
 */
package ru.alrevia.base.generator.template;

import java.util.List;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * Holds the templates registered as services, by their id.
 */
@Component(service = TemplateService.class)
public class TemplateServiceImpl implements TemplateService {

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	volatile List<Template> templates;

	@Override
	public Template getTemplateById(String id) {
		// Returns the first template with an equal id, or null when none matches; a null id throws
		// NullPointerException.
		return templates.stream().filter(template -> id.equals(template.getId())).findFirst().orElse(null);
	}
}
