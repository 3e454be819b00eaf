package ru.alrevia.platform.core.artifact.installer.builder;

import ru.alrevia.platform.core.artifact.DeployedArtifact;
import ru.alrevia.platform.core.artifact.installer.builder.typed.TypedInstaller;

/**
 * Builder: set the artifact and location, then pick a typed installer.
 */
public interface Installer {

    Installer artifact(DeployedArtifact artifact);

    Installer sourceLocation(String location);

    <T extends TypedInstaller> T typed(Class<T> type);
}
