/*
 * Callbacks through which a collector is told of repository descriptors as they are added and
 * removed.
 */
package ru.alrevia.platform.core.artifact.repository;

public interface RepositoryDescriptorCollector {

    void addRepositoryDescriptor(RepositoryDescriptor descriptor);

    void removeRepositoryDescriptor(RepositoryDescriptor descriptor);
}
