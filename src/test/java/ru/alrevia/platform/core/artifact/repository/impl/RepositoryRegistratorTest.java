/*
 * Checks how the registrator turns repositories into one property value. Each repository becomes
 * an entry, ordered by name, with a localhost URL whose port is a property placeholder, followed
 * by id and checksum options. The @snapshots option is added only when the repository allows
 * snapshots.
 */
package ru.alrevia.platform.core.artifact.repository.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.alrevia.platform.core.artifact.repository.ArtifactRepository;

class RepositoryRegistratorTest {

    static ArtifactRepository repository(String name, String url, boolean snapshots) {
        RepositoryDescriptorImpl descriptor = new RepositoryDescriptorImpl();
        descriptor.setName(name);
        descriptor.setUrl(url);
        descriptor.setSnapshotsAllowed(snapshots);
        return new ArtifactRepositoryImpl(descriptor);
    }

    @Test
    void propertyValueListsRepositoriesByNameForThePaxUrlConfiguration() {
        Map<String, ArtifactRepository> repos = new LinkedHashMap<>();
        repos.put("b", repository("b", "/cave/maven/b", false));
        // A is inserted after b but listed first, so entries follow name order rather than
        // insertion order.
        repos.put("A", repository("A", "/cave/maven/A", true));

        assertEquals("http://localhost:${alrevia.org.osgi.service.http.port}/cave/maven/A@id=A@checksum=ignore@snapshots, "
                + "http://localhost:${alrevia.org.osgi.service.http.port}/cave/maven/b@id=b@checksum=ignore",
                RepositoryRegistrator.INSTANCE.calculatePropertyValue(repos, true));
        // With false, the scheme becomes https instead of http.
        assertEquals("https://localhost:${alrevia.org.osgi.service.http.port}/cave/maven/b@id=b@checksum=ignore",
                RepositoryRegistrator.INSTANCE.calculatePropertyValue(Map.of("b", repos.get("b")), false));
    }
}
