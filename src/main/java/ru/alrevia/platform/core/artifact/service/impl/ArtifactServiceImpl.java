/*
 * Builds and tracks artifact repositories from repository descriptors, keyed by name, and deploys
 * artifacts into two fixed repositories looked up by name. Each new descriptor becomes an
 * initialized ArtifactRepositoryImpl, and lookup-enabled ones are also handed to
 * RepositoryRegistrator.INSTANCE so they appear in the Maven handler configuration. The
 * RepositoryService and the http flag are read at the moment a descriptor is added, so their
 * setters must run before descriptors arrive to take effect for those repositories.
 */
package ru.alrevia.platform.core.artifact.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.karaf.cave.repository.RepositoryService;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.core.artifact.Artifact;
import ru.alrevia.platform.core.artifact.DeployedArtifact;
import ru.alrevia.platform.core.artifact.installer.builder.InstallersWithDefaults;
import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallersWithDefaultsImpl;
import ru.alrevia.platform.core.artifact.repository.ArtifactRepository;
import ru.alrevia.platform.core.artifact.repository.RepositoryDescriptor;
import ru.alrevia.platform.core.artifact.repository.RepositoryDescriptorCollector;
import ru.alrevia.platform.core.artifact.repository.impl.ArtifactRepositoryImpl;
import ru.alrevia.platform.core.artifact.repository.impl.DeployedArtifactImpl;
import ru.alrevia.platform.core.artifact.repository.impl.RepositoryRegistrator;
import ru.alrevia.platform.core.artifact.service.ArtifactService;

/**
 * Implementation of Artifact service
 *
 */
public class ArtifactServiceImpl implements ArtifactService, RepositoryDescriptorCollector {

    /**
     * Filled by createRepository and emptied by removeRepositoryDescriptor; getRepository and
     * getRepositories read it.
     */
    protected Map<String, ArtifactRepository> repositories = new HashMap<>();

    // References to OSGi Services
    protected BundleContext bundleContext;
    protected RepositoryService repositoryService;
    protected InstallersWithDefaultsImpl installers = new InstallersWithDefaultsImpl();
    /**
     * Defaults to false, so unless setHttpEnabled(true) runs first, registered repository URLs use
     * https.
     */
    private boolean httpEnabled;

    private static final Logger log = LoggerFactory.getLogger(ArtifactServiceImpl.class);


    public void addRepository(ArtifactRepository repository) {
    }

    @Override
    public void addRepositoryDescriptor(RepositoryDescriptor helper) {
        log.info("Added descriptor for repository [{}]", helper.getName());
        // A second descriptor with an already known name is logged but otherwise ignored; the
        // first one stays.
        if (!repositories.containsKey(helper.getName())) {
            ArtifactRepository repo = createRepository(helper);
            // createRepository already stored the repository under this name, so this put
            // overwrites it with itself.
            repositories.put(repo.getName(), repo);
            // Descriptors without lookup stay usable for deploy but are not added to the Maven
            // handler list.
            if (helper.isLookupEnabled()) {
                RepositoryRegistrator.INSTANCE.addRepository(repo, httpEnabled);
            }
        }
    }

    @Override
    public void removeRepositoryDescriptor(RepositoryDescriptor helper) {
        if (this.repositories == null || helper == null) {
            return;
        }
        // Unregistering happens before destroy and removal, while the repository can still be
        // looked up in the map.
        if (helper.isLookupEnabled()) {
            RepositoryRegistrator.INSTANCE.removeRepository(this.repositories.get(helper.getName()));
        }
        ArtifactRepository repo = this.repositories.get(helper.getName());
        if (repo != null) {
            repo.destroy();
        }
        this.repositories.remove(helper.getName());
    }

    protected ArtifactRepository createRepository(RepositoryDescriptor helper) {
        ArtifactRepositoryImpl repo = new ArtifactRepositoryImpl(helper);
        // Stored before init runs, so getRepository already returns it while it initializes.
        synchronized (repositories) {
            repositories.put(repo.getName(), repo);
        }
        repo.setRepositoryService(this.repositoryService);
        repo.init();
        return repo;
    }

    @Override
    public DeployedArtifact deployLocal(Artifact artifact) {
        // Works only if a descriptor named "alrevia-local" was added; otherwise deploy logs "not
        // found".
        return deploy(artifact, "alrevia-local");
    }

    @Override
    public DeployedArtifact deployShared(Artifact artifact) {
        return deploy(artifact, "alrevia-shared");
    }

    /**
     * Checks run in order: exists, healthy, enabled, writable. Every failure is logged and
     * returned as a DeployedArtifactImpl rather than thrown. Its exception is null unless
     * repo.deploy threw. Example message: "Cannot deploy artifact [<coordinates>] to repository
     * [alrevia-local]: repository is readonly".
     */
    protected DeployedArtifact deploy(Artifact artifact, String repositoryName) {
        String error = "Repository [" + repositoryName + "] not found";
        Exception exception = null;
        if (repositories.containsKey(repositoryName)) {
            ArtifactRepository repo = repositories.get(repositoryName);
            // From here the message names the artifact coordinates, and each failed check below
            // appends its reason.
            error = String.format("Cannot deploy artifact [%s] to repository [" + repositoryName + "]", 
            		artifact.getCoordinates().toString());
            if (repo.isHealthy()) {
                if (!repo.isEnabled()) {
                    error = error + ": repository is disabled";
                } else {
                    if (!repo.isReadOnly()) {
                        try {
                            // A successful deploy returns the repository's own result without
                            // logging.
                            return repo.deploy(artifact);
                        } catch (Exception e) {
                            // String.valueOf turns a null exception message into the text "null"
                            // instead of failing.
                            error = error + ": ".concat(String.valueOf(e.getMessage()));
                            exception = e;
                        }
                    } else {
                        error = error + ": repository is readonly";
                    }
                }
            } else {
                error = error + ": repository is not healthy";
            }
        }
        log.error(error);
        return new DeployedArtifactImpl(artifact).exception(exception);
    }


    @Override
    public ArtifactRepository getRepository(String name) {
        return repositories.get(name);
    }

    @Override
    public List<ArtifactRepository> getRepositories() {
        // A copy, so callers can change the list without touching the map; its order follows the
        // HashMap and is unspecified.
        return new ArrayList<>(repositories.values());
    }


    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public InstallersWithDefaults installers() {
        return installers;
    }

    public void setInstallers(InstallersWithDefaultsImpl installers) {
        this.installers = installers;
    }

    public void setHttpEnabled(boolean httpEnabled) {
        this.httpEnabled = httpEnabled;
    }
}
