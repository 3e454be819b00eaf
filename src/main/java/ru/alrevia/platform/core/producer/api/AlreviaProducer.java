package ru.alrevia.platform.core.producer.api;

import java.util.Collection;
import java.util.List;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;

/**
 * A producer holds factories of the object types it supports.
 */
public interface AlreviaProducer {

    String getProducerId();

    Collection<String> getSupportedTypes();

    AlreviaFactory getFactoryById(String factoryId);

    List<AlreviaFactory> getAllFactories();

    List<AlreviaFactory> getFactoriesForType(String type);
}
