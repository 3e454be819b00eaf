package ru.alrevia.platform.core.artifact.repository;

/**
 * Describes a repository to create. Descriptors are registered as services and collected by a
 * RepositoryDescriptorCollector.
 */
public interface RepositoryDescriptor {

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
