/*
 * Exercises the artifact service on top of a file-backed Karaf Cave repository service whose
 * storage is a fresh temporary directory for each test. setUp builds a new Cave service and a new
 * artifact service before every test, so repositories registered in one test are not seen by
 * another. The two static helpers build the inputs: a repository descriptor known only by its
 * name, and an untyped binary artifact whose coordinates come from a Maven-style URL. The tests
 * register, deploy, list and remove a repository, then show that deploying fails without a
 * writable repository and how health is reported.
 */
package ru.alrevia.platform.core.artifact.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.karaf.cave.repository.internal.FileRepositoryService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.alrevia.platform.core.artifact.Artifact;
import ru.alrevia.platform.core.artifact.ArtifactCoordinates;
import ru.alrevia.platform.core.artifact.Artifacts;
import ru.alrevia.platform.core.artifact.DeployedArtifact;
import ru.alrevia.platform.core.artifact.repository.impl.RepositoryDescriptorImpl;

class ArtifactServiceImplTest {

    @TempDir
    Path storage;

    ArtifactServiceImpl service;

    @BeforeEach
    void setUp() {
        FileRepositoryService caveService = new FileRepositoryService();
        // Cave lays repository contents out below this path, which is why the tests can read
        // deployed files straight from storage.
        caveService.setStorage(storage.toString());
        service = new ArtifactServiceImpl();
        service.setRepositoryService(caveService);
    }

    static RepositoryDescriptorImpl descriptor(String name) {
        RepositoryDescriptorImpl descriptor = new RepositoryDescriptorImpl();
        descriptor.setName(name);
        return descriptor;
    }

    static Artifact artifact(String url, String content) {
        // Coordinates are parsed from the URL and copied into the artifact's own coordinates
        // object rather than replacing it.
        Artifact artifact = Artifacts.create("UNTYPED_BINARY");
        artifact.getCoordinates().set(ArtifactCoordinates.fromUrl(url));
        // getBytes uses the platform charset; the test contents are plain ASCII, so the bytes are
        // the same on any platform.
        artifact.setContent(content.getBytes());
        return artifact;
    }

    @Test
    void registersDeploysListsAndRemovesLocalRepository() throws Exception {
        service.addRepositoryDescriptor(descriptor("alrevia-local"));

        DeployedArtifact deployed = service.deployLocal(artifact("mvn:a.b/app/1.0", "x"));

        assertEquals("mvn:a.b/app/1.0", deployed.getLocation());
        assertNull(deployed.getException());
        // Maven layout traced: "mvn:a.b/app/1.0" has group a.b, which becomes the folders a/b,
        // then artifact app, version 1.0 and the file app-1.0.jar.
        assertEquals("x", Files.readString(storage.resolve("alrevia-local/a/b/app/1.0/app-1.0.jar")));
        // The artifact passed here only names group and artifact; its version 9 plays no part, and
        // the one version deployed above is the only one listed.
        assertEquals(List.of("1.0"), service.getRepository("alrevia-local").getAvailableVersions(artifact("mvn:a.b/app/9", "")));
        // The repository URL is "/cave/maven/" followed by the repository name.
        assertEquals("/cave/maven/alrevia-local", service.getRepositories().get(0).getUrl());

        // Removal is matched by name, so a new descriptor with the same name is enough.
        service.removeRepositoryDescriptor(descriptor("alrevia-local"));
        assertNull(service.getRepository("alrevia-local"));
    }

    @Test
    void deployFailsWithoutWritableHealthyRepository() {
        // With no repository registered at all, deployShared returns a result whose location is
        // null instead of throwing.
        assertNull(service.deployShared(artifact("mvn:a.b/app/1.0", "x")).getLocation());

        RepositoryDescriptorImpl readOnly = descriptor("alrevia-shared");
        readOnly.setReadOnly(true);
        service.addRepositoryDescriptor(readOnly);
        assertNull(service.deployShared(artifact("mvn:a.b/app/1.0", "x")).getLocation());
        // The read-only repository receives nothing, so not even the group folder is created.
        assertFalse(Files.exists(storage.resolve("alrevia-shared/a")));

        // a remote type without a server description cannot be initialised, so it is not healthy
        RepositoryDescriptorImpl broken = descriptor("broken");
        broken.setType("unknown");
        broken.setLookupEnabled(false);
        service.addRepositoryDescriptor(broken);
        assertFalse(service.getRepository("broken").isHealthy());
        // Read-only does not make a repository unhealthy; writability and health are checked
        // separately.
        assertTrue(service.getRepository("alrevia-shared").isHealthy());
    }
}
