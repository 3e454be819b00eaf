package ru.alrevia.platform.core.producer.api;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;

/**
 * A factory that wraps another one, its origin.
 */
public interface AlreviaWrappedFactory extends AlreviaFactory {

    AlreviaFactory getOrigin();

    /**
     * Type of the objects the factory makes, handed to the generation processors.
     */
    default String getFactoryType() {
        return getType();
    }
}
