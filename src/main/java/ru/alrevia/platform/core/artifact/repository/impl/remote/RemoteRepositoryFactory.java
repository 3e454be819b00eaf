/*
 * Builds a remote repository from a descriptor by mapping its type string to a class. It creates
 * the instance through the class's public no-argument constructor and calls init before returning
 * it. Only "nexus" is registered.
 */
package ru.alrevia.platform.core.artifact.repository.impl.remote;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class RemoteRepositoryFactory {

    private static Map<String,Class<? extends AbstractRemoteRepository>> repositoryClasses;

    static {
        repositoryClasses = new HashMap<String, Class<? extends AbstractRemoteRepository>>();
        repositoryClasses.put("nexus", NexusRepository.class);
    }

    public static RemoteRepository create (RemoteRepositoryDescriptor descriptor) throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // The lookup is an exact, case-sensitive key match, so "Nexus" does not select the
        // registered class.
        Class<? extends AbstractRemoteRepository> clazz = repositoryClasses.get(descriptor.getType());
        Constructor<? extends AbstractRemoteRepository> constructor = clazz.getConstructor();
        AbstractRemoteRepository remoteRepository = constructor.newInstance();

        // init runs before the instance is returned, so callers of create receive an already
        // configured repository.
        remoteRepository.init(descriptor);
        return remoteRepository;
    }
}
