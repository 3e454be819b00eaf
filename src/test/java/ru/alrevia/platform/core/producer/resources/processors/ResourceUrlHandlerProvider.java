/*
 * Adds java.net URL handling for the one resource protocol checked in createURLStreamHandler, as a
 * URLStreamHandlerProvider that the JDK looks up with ServiceLoader. Each opened connection defers
 * to the resource service held in the static field: connect does nothing, and getInputStream looks
 * the resource up by the full URL text and returns its stream, or throws when it is absent.
 */
package ru.alrevia.platform.core.producer.resources.processors;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceService;

/**
 * Test stand-in for the framework's URL handler service: outside OSGi, alrevia-resource URLs are
 * read through the resource service a test sets here.
 */
public class ResourceUrlHandlerProvider extends URLStreamHandlerProvider {

    /**
     * Static and shared by all connections; a test has to assign it before any URL of this
     * protocol is read.
     */
    static AlreviaResourceService service;

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"alrevia-resource".equals(protocol)) {
            // Returning null for other protocols lets the JDK fall back to its other handlers.
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    // Connecting has nothing to do, since the resource is only looked up when its
                    // stream is asked for.
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        // The resource is looked up again on every call, by the URL's full string
                        // form.
                        AlreviaResource resource = service.getResource(u.toString());
                        if (resource == null || !resource.exists()) {
                            // FileNotFoundException is what URL readers commonly treat as an
                            // absent resource, which covers both a null result and a resource that
                            // does not exist.
                            throw new FileNotFoundException(u.toString());
                        }
                        return resource.getInputStream();
                    }
                };
            }
        };
    }
}
