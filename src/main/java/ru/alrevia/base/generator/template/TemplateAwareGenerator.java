package ru.alrevia.base.generator.template;

import java.util.Map;

import ru.alrevia.esb.platform.runtime.base.connecting.generator.Generated;

/**
 * Generates an output from a template and the parameters it is filled with.
 */
public interface TemplateAwareGenerator<T extends Template> {

	Generated generate(T template, Map<String, Object> params) throws Exception;
}
