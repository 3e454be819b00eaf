/*
 * Checks FileResourceProvider over a temporary root. Each resource's content is a file under the
 * root, and its metadata is a JSON file beside it with .metadata.json appended to the name. Rename
 * moves the metadata file, and delete removes it along with the content. Scope and timestamp are
 * read back from the metadata's resource section. A location that climbs above the root is
 * refused.
 */
package ru.alrevia.esb.resources.impl.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceMetadata;

class FileResourceProviderTest {

    @TempDir
    Path root;

    FileResourceProvider store() {
        FileResourceProvider store = new FileResourceProvider();
        // activate takes the root folder from the PROP_FOLDER entry of its configuration map.
        store.activate(Map.of(FileResourceProvider.PROP_FOLDER, root.toString()));
        return store;
    }

    @Test
    void keepsMetadataBesideTheFileAndReadsScopeFromItsKey() throws Exception {
        FileResourceProvider store = store();
        AlreviaResource resource = store.getResource("/docs/a.txt");
        resource.save(new ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8)));
        AlreviaResourceMetadata metadata = resource.getMetadata(true);
        metadata.getSection("resource").getContent().addProperty(AlreviaResource.ATTRIBUTES.SCOPE, "design");
        metadata.getSection("resource").getContent().addProperty(AlreviaResource.ATTRIBUTES.TIMESTAMP, "42");
        metadata.update();

        // Looked up without the leading slash, this finds the same resource, so a leading slash
        // makes no difference.
        AlreviaResource read = store.getResource("docs/a.txt");
        assertTrue(read.hasMetadata());
        assertEquals(AlreviaResource.RESOURCE_SCOPE.DESIGN, read.getScope());
        assertEquals("42", read.getTimestamp());
        assertEquals(1, read.getSize());
        // The URL is the provider's protocol, a colon, and the location without a leading slash.
        assertEquals("alrevia-file-internal:docs/a.txt", read.getURL());

        // rename takes a bare name and keeps the resource in its folder.
        read.rename("b.txt");
        assertTrue(Files.exists(root.resolve("docs/b.txt")));
        assertTrue(Files.exists(root.resolve("docs/b.txt.metadata.json")));
        assertEquals("42", store.getResource("docs/b.txt").getTimestamp());

        store.getResource("docs/b.txt").delete();
        assertFalse(Files.exists(root.resolve("docs/b.txt.metadata.json")));
        // With its only file and its metadata gone, the folder lists no resources.
        assertTrue(store.getResources("docs").isEmpty());
    }

    @Test
    void aLocationAboveTheRootIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> store().getResource("../outside.txt"));
    }
}
