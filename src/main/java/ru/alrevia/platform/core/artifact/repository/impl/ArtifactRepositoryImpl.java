/*
 * Wraps a RepositoryDescriptor and, after init(), backs it with either a RemoteRepository or a
 * Cave repository; the descriptor's flags are passed through unchanged. For a local repository,
 * setRepositoryService must be called before init(), which uses the service to find or create the
 * Cave repository by name. deploy() writes to whichever backing exists, and getAvailableVersions()
 * reads folders of the Cave storage. destroy() only clears the healthy flag and leaves both
 * backings in place.
 */
package ru.alrevia.platform.core.artifact.repository.impl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.karaf.cave.repository.Repository;
import org.apache.karaf.cave.repository.RepositoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.core.artifact.Artifact;
import ru.alrevia.platform.core.artifact.ArtifactCoordinates;
import ru.alrevia.platform.core.artifact.DeployedArtifact;
import ru.alrevia.platform.core.artifact.repository.ArtifactRepository;
import ru.alrevia.platform.core.artifact.repository.RepositoryDescriptor;
import ru.alrevia.platform.core.artifact.repository.impl.remote.RemoteRepository;
import ru.alrevia.platform.core.artifact.repository.impl.remote.RemoteRepositoryFactory;

/**
 * Repository made from a descriptor: a descriptor with a type deploys to that remote server,
 * any other is a Cave repository of this platform. It is healthy once init() found or created
 * its storage.
 */
public class ArtifactRepositoryImpl implements ArtifactRepository {

    private static final Logger log = LoggerFactory.getLogger(ArtifactRepositoryImpl.class);

    protected final RepositoryDescriptor descriptor;
    protected RepositoryService repositoryService;
    protected RemoteRepository remote;
    protected Repository caveRepository;
    /**
     * Set only by init() and cleared by destroy(), so it stays false when initialisation failed.
     */
    protected boolean healthy = false;

    public ArtifactRepositoryImpl(RepositoryDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public void init() {
        try {
            // A valid type selects the remote path, and the repository service is then not needed
            // at all.
            if (CommonUtils.isValid(descriptor.getType())) {
                remote = RemoteRepositoryFactory.create(descriptor);
            } else {
                if (repositoryService == null) {
                    throw new IllegalStateException("No repository service");
                }
                // A Cave repository that already exists under this name is reused; a new one is
                // created only when none is found.
                caveRepository = repositoryService.repository(getName());
                if (caveRepository == null) {
                    caveRepository = repositoryService.create(getName());
                }
            }
            // This line runs only when no step threw an exception.
            healthy = true;
        } catch (Exception e) {
            // Errors are logged, not rethrown, so callers learn of a failed init only through
            // isHealthy().
            log.error("Cannot initialise repository [{}]", getName(), e);
        }
    }

    @Override
    public String getName() {
        return descriptor.getName();
    }

    @Override
    public String getUrl() {
        // A valid descriptor URL always wins. Otherwise the Cave repository's URL is used, and
        // with no Cave repository the descriptor's value, possibly null, is returned.
        if (CommonUtils.isValid(descriptor.getUrl()) || caveRepository == null) {
            return descriptor.getUrl();
        }
        return caveRepository.getUrl();
    }

    @Override
    public boolean isSystem() {
        return descriptor.isSystem();
    }

    @Override
    public boolean isSnapshotsAllowed() {
        return descriptor.isSnapshotsAllowed();
    }

    @Override
    public boolean isHealthy() {
        return healthy;
    }

    @Override
    public boolean isEnabled() {
        return descriptor.isEnabled();
    }

    @Override
    public boolean isReadOnly() {
        return descriptor.isReadOnly();
    }

    /**
     * The deployed artifact is located by its mvn: URL.
     */
    @Override
    public DeployedArtifact deploy(Artifact artifact) throws Exception {
        ArtifactCoordinates c = artifact.getCoordinates();
        if (remote != null) {
            remote.deploy(artifact);
        } else {
            // Cave's addArtifact takes a URL, so the bytes first go to a temporary file whose
            // suffix is the artifact type, e.g. ".jar".
            File tmp = File.createTempFile("artifact", "." + c.getType());
            try {
                Files.write(tmp.toPath(), artifact.asByteArray());
                repositoryService.addArtifact(tmp.toURI().toString(), c.getGroupId(), c.getArtifactId(),
                        c.getVersion(), c.getType(), c.getClassifier(), getName());
            } finally {
                // The temporary file is deleted even when addArtifact throws; that exception still
                // propagates to the caller.
                tmp.delete();
            }
        }
        return new DeployedArtifactImpl(artifact, c.toString());
    }

    /**
     * Versions are the folders under groupId/artifactId of the local storage; a remote repository
     * lists none.
     */
    @Override
    public List<String> getAvailableVersions(Artifact artifact) {
        List<String> versions = new ArrayList<>();
        // A remote repository, or a local one whose init failed, has no Cave repository and gets
        // an empty list.
        if (caveRepository == null) {
            return versions;
        }
        ArtifactCoordinates c = artifact.getCoordinates();
        // Example: groupId "org.acme" and artifactId "core" give the folder
        // <location>/org/acme/core, and each subfolder name is taken as a version.
        File dir = new File(caveRepository.getLocation(), c.getGroupId().replace('.', '/') + "/" + c.getArtifactId());
        // listFiles returns null when the folder is missing or is not a directory, which leaves
        // the list empty.
        File[] children = dir.listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                versions.add(child.getName());
            }
        }
        // The sort is by plain string order, so "1.10" comes before "1.9".
        Collections.sort(versions);
        return versions;
    }

    @Override
    public void destroy() {
        healthy = false;
    }
}
