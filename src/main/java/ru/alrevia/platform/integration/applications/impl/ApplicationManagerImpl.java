/*
 * OSGi component that owns the application storages by name and delegates project work to them. On
 * activation it builds one resource-based storage from the component properties and initialises it
 * either at once or, when its resource protocol is not yet registered, from a callback of the
 * resource service, so the storage map can stay empty for a while after start. Lookups, project
 * creation and export read that map under its own lock. Export also needs the optional artifact
 * service, read through a volatile field because it can come and go at runtime.
 */
package ru.alrevia.platform.integration.applications.impl;

import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.platform.core.artifact.Artifact;
import ru.alrevia.platform.core.artifact.ArtifactCoordinates;
import ru.alrevia.platform.core.artifact.Artifacts;
import ru.alrevia.platform.core.artifact.repository.ArtifactRepository;
import ru.alrevia.platform.core.artifact.service.ArtifactService;
import ru.alrevia.platform.integration.applications.AlreviaApplicationProject;
import ru.alrevia.platform.integration.applications.AlreviaApplicationProjectVersion;
import ru.alrevia.platform.integration.applications.ApplicationManager;
import ru.alrevia.platform.integration.applications.ApplicationStorage;
import ru.alrevia.platform.integration.applications.exceptions.ProjectVersionBuildNotAvailable;
import ru.alrevia.platform.integration.applications.exceptions.StorageNotFoundException;
import ru.alrevia.platform.integration.applications.storage.resource.ResourceBasedStorage;

/**
 * Holds the application storages. One resource based storage is set up from the configuration
 * (PID ru.alrevia.applications): storage.name, storage.provider and storage.path; by default
 * "default" in alrevia-file-internal:applications. It is initialised once its resource protocol
 * is available.
 */
@Component(service = ApplicationManager.class, immediate = true, configurationPid = ApplicationManagerImpl.PID,
		property = { "storage.name=default", "storage.provider=alrevia-file-internal", "storage.path=applications" })
public class ApplicationManagerImpl implements ApplicationManager {

	// Configuration PID the component reads its storage.* properties from.
	public static final String PID = "ru.alrevia.applications";

	private static final Logger LOG = LoggerFactory.getLogger(ApplicationManagerImpl.class);

	@Reference
	AlreviaResourceService alreviaResourceService;

	// Optional and dynamic: the component stays active without an artifact service, and only
	// exportToRepository needs one.
	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	volatile ArtifactService artifactService;

	// Keyed by storage name and kept in insertion order; every access synchronizes on the map,
	// because initStorage may run later from the protocol callback while callers are reading.
	protected final Map<String, ResourceBasedStorage> storages = new LinkedHashMap<>();

	@Activate
	public void activate(Map<String, Object> properties) {
		ResourceBasedStorage storage = new ResourceBasedStorage();
		// String.valueOf turns a missing property into the text "null"; the component's defaults
		// normally supply all three.
		storage.setName(String.valueOf(properties.get("storage.name")));
		storage.setAlreviaResourceService(alreviaResourceService);
		storage.setResourceProvider(String.valueOf(properties.get("storage.provider")));
		storage.setPath(String.valueOf(properties.get("storage.path")));
		// The storage's resource provider name is the protocol whose availability is checked.
		String protocol = storage.getResourceProvider();
		if (alreviaResourceService.isProtocolAvailable(protocol)) {
			initStorage(storage);
		} else {
			// The storage is initialised from this callback once the protocol is registered, and
			// until then getStorage does not find it.
			alreviaResourceService.registerProtocolCallback(protocol, p -> initStorage(storage));
		}
	}

	/**
	 * A storage is enabled on its first start; later starts keep the flag stored in its metadata.
	 */
	protected void initStorage(ResourceBasedStorage storage) {
		storage.setEnabled(true);
		storage.init();
		synchronized (storages) {
			// A storage with the same name replaces the one already held.
			storages.put(storage.getName(), storage);
		}
		LOG.info("Application storage [{}] ready", storage.getName());
	}

	@Override
	public Collection<ApplicationStorage> getActiveStorages() {
		synchronized (storages) {
			// The filtered list is a copy built inside the lock, so callers can iterate it while
			// storages are added.
			return storages.values().stream().filter(ApplicationStorage::isEnabled).collect(Collectors.toList());
		}
	}

	@Override
	public ApplicationStorage getStorage(String storageName) {
		ApplicationStorage storage;
		synchronized (storages) {
			storage = storages.get(storageName);
		}
		if (storage == null) {
			// The storage-not-found exception is built only to supply the message and the cause of
			// the unchecked exception thrown.
			StorageNotFoundException e = new StorageNotFoundException(storageName);
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return storage;
	}

	@Override
	public AlreviaApplicationProject createProject(String storageName, String projectName, String version) throws Exception {
		// Creates the project and then its first version; a failure in createVersion propagates
		// after the project has already been created in the storage.
		AlreviaApplicationProject project = getStorage(storageName).createProject(projectName);
		project.createVersion(version);
		return project;
	}

	/**
	 * Deploys the build of the version to the named repository under the build's Maven
	 * coordinates.
	 */
	@Override
	public void exportToRepository(AlreviaApplicationProjectVersion version, String repositoryName) throws Exception {
		if (!version.isBuildAvailable()) {
			throw new ProjectVersionBuildNotAvailable(version.getApplication().getName(), version.getVersionNumber());
		}
		// Copying the volatile field once makes the null check and the use below see the same
		// service, even if it is unbound in between.
		ArtifactService service = artifactService;
		// A missing artifact service and an unknown repository name give the same
		// IllegalArgumentException.
		ArtifactRepository repository = service == null ? null : service.getRepository(repositoryName);
		if (repository == null) {
			throw new IllegalArgumentException("Repository [" + repositoryName + "] not found");
		}
		Artifact artifact = Artifacts.create(Artifacts.UNTYPED_BINARY);
		// The Maven URL recorded in the build descriptor gives the artifact's coordinates.
		artifact.getCoordinates().set(ArtifactCoordinates.fromUrl(version.getBuildInfo().getMavenUrl()));
		// The whole build is read into memory before the deploy, and the stream is closed by
		// try-with-resources even when the deploy throws.
		try (InputStream is = version.getBuildUrl().openStream()) {
			artifact.setContent(is.readAllBytes());
			repository.deploy(artifact);
		}
	}
}
