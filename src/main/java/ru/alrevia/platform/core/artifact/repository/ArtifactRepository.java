package ru.alrevia.platform.core.artifact.repository;

import java.util.List;

import ru.alrevia.platform.core.artifact.Artifact;
import ru.alrevia.platform.core.artifact.DeployedArtifact;

/**
 * A Maven repository artifacts are deployed to and resolved from.
 */
public interface ArtifactRepository {

    String getName();

    /**
     * The repository path on this platform's HTTP server.
     */
    String getUrl();

    boolean isSystem();

    boolean isSnapshotsAllowed();

    boolean isHealthy();

    boolean isEnabled();

    boolean isReadOnly();

    DeployedArtifact deploy(Artifact artifact) throws Exception;

    /**
     * The versions held for the artifact's groupId and artifactId.
     */
    List<String> getAvailableVersions(Artifact artifact);

    void destroy();
}
