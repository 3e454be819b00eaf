package ru.alrevia.platform.core.producer.api;

import java.util.Collection;

import org.osgi.framework.Filter;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;

/**
 * Collects the producers registered as services.
 */
public interface AlreviaProducerService {

    Collection<AlreviaProducer> getAllProducers();

    AlreviaProducer getProducerForType(String type);

    /**
     * Factories whose essence ({@link AlreviaProducerUtils#getFactoryEssence}) matches the filter.
     */
    Collection<AlreviaFactory> findFactories(Filter filter);

    AlreviaFactory findFactoryById(String factoryId);
}
