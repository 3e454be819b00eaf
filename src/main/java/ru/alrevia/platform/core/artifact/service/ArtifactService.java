package ru.alrevia.platform.core.artifact.service;

import java.util.List;

import ru.alrevia.platform.core.artifact.Artifact;
import ru.alrevia.platform.core.artifact.DeployedArtifact;
import ru.alrevia.platform.core.artifact.installer.builder.InstallersWithDefaults;
import ru.alrevia.platform.core.artifact.repository.ArtifactRepository;

/**
 * Service for all artifact management
 *
 */
public interface ArtifactService {
    /**
     * Deploys specified artifact to the local repository
     * @param artifact Artifact object
     * @return Deployed artifact object
     */
    DeployedArtifact deployLocal(Artifact artifact);

    /**
     * Deploys specified artifact to the special shared system repository
     * @param artifact Artifact object
     * @return Deployed artifact object
     */
    DeployedArtifact deployShared(Artifact artifact);

    /**
     * Looks up a repository by name. The implementation returns null for an unknown name.
     */
    ArtifactRepository getRepository(String name);

    /**
     * The implementation returns a copy, so changing the list does not change the registered
     * repositories.
     */
    List<ArtifactRepository> getRepositories();

    InstallersWithDefaults installers();
}
