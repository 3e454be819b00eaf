package ru.alrevia.esb.platform.runtime.base.connecting.generator.factory;

import ru.alrevia.base.generator.template.Template;
import ru.alrevia.base.generator.template.TemplateAwareGenerator;

/**
 * The generator for a template: the template itself when it generates, else null.
 */
public class GeneratorFactory {

	@SuppressWarnings("rawtypes")
	public static TemplateAwareGenerator createGenerator(Template template) {
		return template instanceof TemplateAwareGenerator ? (TemplateAwareGenerator) template : null;
	}
}
