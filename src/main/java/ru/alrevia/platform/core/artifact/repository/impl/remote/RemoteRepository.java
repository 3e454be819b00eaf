/*
 * Contract for pushing an artifact to a remote repository, with failures surfacing as exceptions.
 */
package ru.alrevia.platform.core.artifact.repository.impl.remote;

import ru.alrevia.platform.core.artifact.Artifact;

public interface RemoteRepository {
    public void deploy(Artifact artifact) throws Exception;
}
