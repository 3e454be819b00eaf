/*
 * Contract for an installer of one kind of artifact. It holds the artifact, its source location
 * and a typed name, and it reports both install() and uninstall() as an InstallationResult.
 */
package ru.alrevia.platform.core.artifact.installer.builder.typed;

import ru.alrevia.platform.core.artifact.DeployedArtifact;
import ru.alrevia.platform.core.artifact.installer.builder.InstallationResult;

/**
 * Installer for one kind of artifact.
 */
public interface TypedInstaller {

    DeployedArtifact getArtifact();

    void setArtifact(DeployedArtifact artifact);

    String getSourceLocation();

    void setSourceLocation(String sourceLocation);

    String getTypedName();

    void setTypedName(String typedName);

    void clearInstaller();

    InstallationResult install();

    InstallationResult uninstall();
}
