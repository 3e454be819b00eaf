/*
 * Receives installers that register themselves through AbstractArtifactInstaller.init.
 */
package ru.alrevia.platform.core.artifact.installer.impl;

public interface ArtifactInstallerCollector {
    void collectInstaller(AbstractArtifactInstaller installer);
}
