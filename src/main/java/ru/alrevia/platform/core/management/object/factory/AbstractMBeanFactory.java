package ru.alrevia.platform.core.management.object.factory;

import org.osgi.service.component.ComponentContext;

import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBeanFactory;

/**
 * Base of the MBean factories. The types a factory serves are named by its MBeanFactory
 * annotation, which the MBean manager reads.
 */
public abstract class AbstractMBeanFactory implements AlreviaRuntimeObjectMBeanFactory {

	public AbstractMBeanFactory() {
	}

	/**
	 * Hook for the factory's activation; subclasses take what they need from the context.
	 */
	public void activate(ComponentContext componentContext) {
	}
}
