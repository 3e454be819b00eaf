package ru.alrevia.base.generator.template;

/**
 * Holds the platform's templates by id.
 */
public interface TemplateService {

	Template getTemplateById(String id);
}
