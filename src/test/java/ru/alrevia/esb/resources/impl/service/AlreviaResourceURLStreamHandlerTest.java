package ru.alrevia.esb.resources.impl.service;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

import ru.alrevia.esb.resources.impl.file.FileResourceProvider;

class AlreviaResourceURLStreamHandlerTest {

    @TempDir
    Path root;

    @Test
    void opensGlobalResourceUrlsThroughTheService() throws Exception {
        AlreviaResourceServiceImpl service = new AlreviaResourceServiceImpl(mock(BundleContext.class));
        FileResourceProvider store = new FileResourceProvider();
        store.setRoot(root);
        service.addProvider(store);
        // Stores the text that the URL below is expected to read.
        service.getResource("alrevia-file-internal:docs/a.txt").save(new ByteArrayInputStream("xsl".getBytes(StandardCharsets.UTF_8)));

        AlreviaResourceURLStreamHandler handler = new AlreviaResourceURLStreamHandler();
        // The service field is set directly, as no container injects it here.
        handler.alreviaResourceService = service;
        // outside a framework the JVM does not know the protocol, so the URL gets the handler directly
        URLStreamHandler direct = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                // Passes each connection to the handler under test.
                return handler.openConnection(u);
            }
        };

        try (InputStream in = new URL(null, "alrevia-resource://alrevia-file-internal/docs/a.txt", direct).openStream()) {
            assertEquals("xsl", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The missing resource is noticed when the stream is opened, not when the URL is built.
        assertThrows(FileNotFoundException.class,
                () -> new URL(null, "alrevia-resource://alrevia-file-internal/docs/none.txt", direct).openStream());
    }
}
