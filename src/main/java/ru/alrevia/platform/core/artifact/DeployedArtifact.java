package ru.alrevia.platform.core.artifact;

/**
 * An artifact placed in a repository: where it can be installed from, and the deploy error if any.
 */
public interface DeployedArtifact {

    String getLocation();

    Artifact getArtifact();

    Exception getException();
}
