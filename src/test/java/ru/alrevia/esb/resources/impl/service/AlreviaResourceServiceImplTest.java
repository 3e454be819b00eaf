/*
 * Checks AlreviaResourceServiceImpl, which dispatches a URL of the form protocol:location to the
 * provider added for that protocol. A save writes the file and stamps the resource and its parent
 * folders with the same timestamp. A protocol with no provider gives null or an empty list, and a
 * waiting callback is told once a provider arrives. A sequence resource reads the items listed in
 * its metadata, joined by a delimiter. A proxy serves its own protocol over a path of a target
 * protocol, runs its processors, and is registered in OSGi only once the target is present.
 */
package ru.alrevia.esb.resources.impl.service;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceMetadata;
import ru.alrevia.esb.resources.AlreviaResourceProcessor;
import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.esb.resources.impl.CommonResourceProviderProxy;
import ru.alrevia.esb.resources.impl.file.FileResourceProvider;

class AlreviaResourceServiceImplTest {

    /**
     * The protocol FileResourceProvider serves, so URLs here take the form
     * alrevia-file-internal:location.
     */
    static final String FILE = "alrevia-file-internal";

    @TempDir
    Path root;

    BundleContext bundleContext = mock(BundleContext.class);
    AlreviaResourceServiceImpl service;
    FileResourceProvider store;

    @BeforeEach
    void setUp() {
        // Proxies are registered through the bundle context as AlreviaResourceProvider services,
        // and this stub returns a mock registration instead of Mockito's default null.
        doReturn(mock(ServiceRegistration.class)).when(bundleContext)
                .registerService(eq(AlreviaResourceProvider.class), any(AlreviaResourceProvider.class), any());
        service = new AlreviaResourceServiceImpl(bundleContext);
        store = new FileResourceProvider();
        // setRoot sets the folder directly, so no activate call with a configuration map is
        // needed.
        store.setRoot(root);
    }

    static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void savesThroughTheStoreAndStampsTheResourceAndItsParents() throws Exception {
        service.addProvider(store);
        AlreviaResource resource = service.getResource(FILE + ":a/b/c.txt");
        resource.save(text("hello"));

        assertEquals("hello", Files.readString(root.resolve("a/b/c.txt")));
        assertEquals("hello", service.getResource(FILE + ":a/b/c.txt").getAsString());
        String stamp = service.getResource(FILE + ":a/b/c.txt").getTimestamp();
        // The stamp differs from 0, and the same value is found on the folders a/b and a, so one
        // save marks the whole chain of parents.
        assertNotEquals("0", stamp);
        assertEquals(stamp, service.getResource(FILE + ":a/b").getTimestamp());
        assertEquals(stamp, service.getResource(FILE + ":a").getTimestamp());
        assertTrue(Files.isRegularFile(root.resolve("a/b/c.txt.metadata.json")));

        List<AlreviaResource> children = service.getResources(FILE + ":a/b");
        assertEquals(List.of("c.txt"), children.stream().map(AlreviaResource::getName).collect(Collectors.toList()));
        // Children carry their full URL, protocol included, not a path relative to the folder.
        assertEquals(FILE + ":a/b/c.txt", children.get(0).getURL());
    }

    @Test
    void unknownProtocolGivesNothingAndCallbackWaitsForIt() {
        List<String> told = new ArrayList<>();
        // Registered before any provider exists; the callback is expected to receive the protocol
        // name exactly once, when the provider is added.
        service.registerProtocolCallback(FILE, told::add);
        assertFalse(service.isProtocolAvailable(FILE));
        assertNull(service.getResource(FILE + ":x"));
        assertTrue(service.getResources(FILE + ":x").isEmpty());
        // A string with no protocol part also gives null rather than an exception.
        assertNull(service.getResource("no-protocol"));

        service.addProvider(store);
        assertTrue(service.isProtocolAvailable(FILE));
        assertEquals(List.of(FILE), told);

        service.removeProvider(store);
        assertFalse(service.isProtocolAvailable(FILE));
    }

    @Test
    void sequenceResourceReadsItsItemsWithTheDelimiter() throws Exception {
        service.addProvider(store);
        service.getResource(FILE + ":parts/one").save(text("A"));
        service.getResource(FILE + ":parts/two").save(text("B"));

        AlreviaResource seq = service.getResource(FILE + ":parts/$all");
        // Saved empty first so that it exists as a file; its own empty content does not appear in
        // what it reads.
        seq.save(text(""));
        JsonObject sequence = new JsonObject();
        // The expected read of A, newline, B shows that __LF__ joins the items with a single line
        // feed.
        sequence.addProperty("delimiter", "__LF__");
        JsonArray items = new JsonArray();
        for (String url : List.of(FILE + ":parts/one", FILE + ":parts/two")) {
            JsonObject item = new JsonObject();
            item.addProperty("url", url);
            items.add(item);
        }
        sequence.add("items", items);
        AlreviaResourceMetadata metadata = seq.getMetadata(true);
        // The sequence definition sits in the metadata's resource section under the key @SEQUENCE.
        metadata.getSection("resource").getContent().add("@SEQUENCE", sequence);
        metadata.update();

        AlreviaResource read = service.getResource(FILE + ":parts/$all");
        try (InputStream in = read.getInputStream()) {
            assertEquals("A\nB", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The size counts the joined content: one byte each for A, the newline and B, giving 3.
        assertEquals(3, read.getSize());
    }

    @Test
    void proxyServesItsProtocolOverTheTargetPathWithItsProcessors() throws Exception {
        List<String> post = new ArrayList<>();
        CommonResourceProviderProxy proxy = new CommonResourceProviderProxy();
        proxy.setProtocol("p");
        proxy.setTargetProtocol(FILE);
        // Proxy locations are placed under .files on the target protocol, so p:x.txt is stored as
        // .files/x.txt under the file store.
        proxy.setTargetPath(".files");
        proxy.setProcessors(List.of(new AlreviaResourceProcessor() {
            @Override
            public InputStream preProcess(InputStream content, AlreviaResource resource) {
                try {
                    return text(new String(content.readAllBytes(), StandardCharsets.UTF_8).toUpperCase());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void postProcess(AlreviaResource resource) {
                // Records the URL of each resource passed to postProcess; the URL seen is the
                // proxy's own, not the target's.
                post.add(resource.getURL());
            }
        }));

        // the proxy waits for its target protocol
        service.addProxy(proxy);
        // Added before its target protocol has a provider, the proxy is not available yet; adding
        // the store brings it up and registers it with the property protocol set to p.
        assertFalse(service.isProtocolAvailable("p"));
        service.addProvider(store);
        assertTrue(service.isProtocolAvailable("p"));
        verify(bundleContext).registerService(eq(AlreviaResourceProvider.class), any(AlreviaResourceProvider.class),
                argThat((Dictionary<String, ?> d) -> "p".equals(d.get("protocol"))));

        AlreviaResource resource = service.getResource("p:x.txt");
        resource.save(text("abc"));
        // The file lands under the target path and holds the pre-processed content, ABC.
        assertEquals("ABC", Files.readString(root.resolve(".files/x.txt")));
        assertEquals(List.of("p:x.txt"), post);
        assertEquals("p:x.txt", resource.getURL());
        // Listing p: with an empty location lists the target path itself, and the names carry no
        // .files prefix.
        assertEquals(List.of("x.txt"), service.getResources("p:").stream().map(AlreviaResource::getName).collect(Collectors.toList()));

        // the proxy goes with its target
        service.removeProvider(store);
        assertFalse(service.isProtocolAvailable("p"));
    }

    @Test
    void proxyLocationMayNotLeaveTheTargetPath() {
        CommonResourceProviderProxy proxy = new CommonResourceProviderProxy();
        proxy.setProtocol("p");
        proxy.setTargetProtocol(FILE);
        proxy.setTargetPath(".files");
        service.addProxy(proxy);
        service.addProvider(store);
        // ../x.txt would climb out of .files, so the proxy refuses it with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.getResource("p:../x.txt"));
    }
}
