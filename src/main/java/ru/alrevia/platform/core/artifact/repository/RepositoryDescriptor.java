package ru.alrevia.platform.core.artifact.repository;

import ru.alrevia.platform.core.artifact.repository.impl.remote.RemoteRepositoryDescriptor;

/**
 * Describes a repository to create. Descriptors are registered as services and collected by a
 * RepositoryDescriptorCollector. It carries a remote server's settings too, so a descriptor reached
 * through a service proxy serves a remote repository as well.
 */
public interface RepositoryDescriptor extends RemoteRepositoryDescriptor {

    String getName();

    /**
     * Type of a remote repository (for example "nexus"); null or empty for a local one.
     */
    String getType();

    /**
     * Path on this platform's HTTP server; for a local repository null takes the storage's own.
     */
    String getUrl();

    /**
     * True when the repository is published to the Maven URL handler.
     */
    boolean isLookupEnabled();

    boolean isSystem();

    boolean isSnapshotsAllowed();

    boolean isEnabled();

    boolean isReadOnly();
}
