package ru.alrevia.platform.base.objects.factory;

/**
 * Service giving the factory for an id, or null when no such factory is known.
 */
public interface AlreviaFactoryRegistry {

    AlreviaFactory getFactory(String factoryId);
}
