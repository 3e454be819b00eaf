/*
 * Runs the remote repository client against a server script that runs as a separate Java process
 * and stores uploads under a temporary directory. The script prints a LISTENING line with its
 * port, which startServer reads before any test builds a descriptor. Each test deploys over HTTP,
 * then either reads the stored files back from disk or checks the error status.
 */
package ru.alrevia.platform.core.artifact.repository.impl.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.alrevia.platform.core.artifact.Artifact;
import ru.alrevia.platform.core.artifact.ArtifactCoordinates;
import ru.alrevia.platform.core.artifact.Artifacts;
import ru.alrevia.platform.core.artifact.repository.impl.RepositoryDescriptorImpl;

/**
 * Deploys through the real HTTP client to the repository server stand-in (stubs/RepositoryServer.java)
 * started on 127.0.0.1.
 */
class NexusRepositoryTest {

    @TempDir
    static Path dir;
    static Process server;
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The java launcher runs the single source file directly, resolved against the working
        // directory. Port 0 lets the system choose a free port, and because stderr is merged,
        // anything printed before the announcement would break the parse below.
        server = new ProcessBuilder(java, "stubs/RepositoryServer.java", "0", dir.toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        // For example, LISTENING 40123 gives port 40123.
        port = Integer.parseInt(line.substring("LISTENING ".length()));
    }

    @AfterAll
    static void stopServer() {
        // destroy does not wait for the process to exit.
        server.destroy();
    }

    /**
     * Builds a client for a repository of type nexus from a descriptor that carries host, path and
     * credentials.
     */
    static RemoteRepository nexus(String path) throws Exception {
        RepositoryDescriptorImpl descriptor = new RepositoryDescriptorImpl();
        descriptor.setType("nexus");
        descriptor.setHost("http://127.0.0.1:" + port);
        descriptor.setRepositoryPath(path);
        descriptor.setUsername("deployer");
        descriptor.setPassword("secret");
        return RemoteRepositoryFactory.create(descriptor);
    }

    static Artifact artifact(String url) {
        Artifact artifact = Artifacts.create("UNTYPED_BINARY");
        artifact.getCoordinates().set(ArtifactCoordinates.fromUrl(url));
        artifact.setContent(new byte[] {1, 2, 3});
        return artifact;
    }

    @Test
    void deploysArtifactToTheRepositoryNamedByTheLastPathSegment() throws Exception {
        // The repository path is given once as /repository/releases/ and once as releases; both
        // store under releases.
        nexus("/repository/releases/").deploy(artifact("mvn:a.b/app/1.0"));
        nexus("releases").deploy(artifact("mvn:a.b/app/1.0/zip/dist"));

        // Group dots become directories. With no type given, the artifact is stored as a jar,
        // while zip with the dist classifier gives app-1.0-dist.zip.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dir.resolve("releases/a/b/app/1.0/app-1.0.jar")));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dir.resolve("releases/a/b/app/1.0/app-1.0-dist.zip")));
    }

    @Test
    void rejectedUploadRaisesTheServerStatus() throws Exception {
        // the stand-in refuses an upload without content
        Artifact empty = artifact("mvn:a.b/app/1.0");
        empty.setContent(null);
        HttpResponseException e = assertThrows(HttpResponseException.class, () -> nexus("releases").deploy(empty));
        // The client raises the server's HTTP status in the exception instead of returning
        // quietly.
        assertEquals(400, e.getStatusCode());
    }
}
