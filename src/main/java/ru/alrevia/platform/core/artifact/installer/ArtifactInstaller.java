package ru.alrevia.platform.core.artifact.installer;

/**
 * Named supplier of installer builders.
 */
public interface ArtifactInstaller<I> {

    String getName();

    I createInstaller();
}
