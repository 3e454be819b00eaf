/*
 * Base for remote repositories that the factory builds and then configures through init.
 */
package ru.alrevia.platform.core.artifact.repository.impl.remote;

public abstract class AbstractRemoteRepository implements RemoteRepository {
    
    abstract public void init(RemoteRepositoryDescriptor repositoryDescriptor);  
}
