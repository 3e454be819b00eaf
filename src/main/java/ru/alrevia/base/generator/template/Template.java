package ru.alrevia.base.generator.template;

/**
 * A template the template service holds under its id.
 */
public interface Template {

	String getId();
}
