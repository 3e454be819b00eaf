package ru.alrevia.platform.core.artifact.repository.impl.remote;

/**
 * Where and how to reach a remote repository server.
 */
public interface RemoteRepositoryDescriptor {

    String getType();

    String getHost();

    String getHostSuffix();

    String getRepositoryPath();

    String getUsername();

    String getPassword();

    boolean isSystem();
}
