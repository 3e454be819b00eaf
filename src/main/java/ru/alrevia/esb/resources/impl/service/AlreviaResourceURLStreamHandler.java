/*
 * Lets java.net.URL open global resource URLs inside OSGi. The handler is published for that
 * scheme through the URL handlers service, and each connection resolves the whole URL string
 * through the injected resource service.
 */
package ru.alrevia.esb.resources.impl.service;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.url.AbstractURLStreamHandlerService;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.esb.resources.AlreviaResourceURLFactory;

/**
 * Opens the global resource URLs that AlreviaResourceURLFactory.getGlobalUrl builds, like
 * "alrevia-resource://protocol/path", through the resource service.
 */
@Component(service = URLStreamHandlerService.class, immediate = true,
        property = URLConstants.URL_HANDLER_PROTOCOL + "=" + AlreviaResourceURLFactory.DEFAULT_GLOBAL_PROTOCOL)
public class AlreviaResourceURLStreamHandler extends AbstractURLStreamHandlerService {

    @Reference
    AlreviaResourceService alreviaResourceService;

    @Override
    public URLConnection openConnection(URL url) throws IOException {
        return new URLConnection(url) {

            AlreviaResource resource;

            @Override
            public void connect() throws IOException {
                // The inherited connected flag means the resource is looked up only once, even
                // across repeated connect calls such as the one inside getInputStream.
                if (connected)
                    return;
                resource = alreviaResourceService.getResource(url.toString());
                // A null result and a resource that does not exist both surface as
                // FileNotFoundException, the usual missing-resource signal for URL readers.
                if (resource == null || !resource.exists())
                    throw new FileNotFoundException(url.toString());
                connected = true;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                connect();
                // The stream goes to the caller, who must close it.
                return resource.getInputStream();
            }
        };
    }
}
