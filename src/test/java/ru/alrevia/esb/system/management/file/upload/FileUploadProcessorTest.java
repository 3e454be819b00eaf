/*
 * Uploads a multipart attachment through FileUploadProcessor into a file-backed resource store
 * rooted at a JUnit temporary directory. It checks the reply body, the stored content and a
 * metadata sidecar file. It also checks that an unknown protocol header fails the exchange without
 * writing anything.
 */
package ru.alrevia.esb.system.management.file.upload;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.DefaultExchange;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.ContentDisposition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

import ru.alrevia.esb.resources.impl.file.FileResourceProvider;
import ru.alrevia.esb.resources.impl.service.AlreviaResourceServiceImpl;

class FileUploadProcessorTest {

    /**
     * A fresh directory per test, removed afterwards, serves as the store's root.
     */
    @TempDir
    Path root;

    /**
     * The body is an Attachment whose own filename is "f.txt"; the protocol and path headers
     * choose the store and the target path within it.
     */
    Exchange upload(CamelContext context, String protocol, String path, String content) {
        Exchange exchange = new DefaultExchange(context);
        exchange.getIn().setBody(new Attachment("file", new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)),
                new ContentDisposition("form-data; name=\"file\"; filename=\"f.txt\"")));
        exchange.getIn().setHeader("protocol", protocol);
        exchange.getIn().setHeader("path", path);
        return exchange;
    }

    @Test
    void savesTheAttachmentIntoTheStoreAndAnswersItsName() throws Exception {
        // The store is registered by hand with addProvider, and the resource service gets only a
        // bare mocked BundleContext.
        AlreviaResourceServiceImpl service = new AlreviaResourceServiceImpl(mock(BundleContext.class));
        FileResourceProvider store = new FileResourceProvider();
        store.setRoot(root);
        service.addProvider(store);
        FileUploadProcessor processor = new FileUploadProcessor();
        processor.setAlreviaResourceService(service);

        // Try-with-resources closes the Camel context after the test.
        try (CamelContext context = new DefaultCamelContext()) {
            // The path is relative to the store root, so "in/up.txt" lands at root/in/up.txt.
            Exchange exchange = upload(context, "alrevia-file-internal", "in/up.txt", "data");
            processor.process(exchange);
            // The reply is the last segment of the path header ("up.txt"), not the attachment's
            // filename "f.txt".
            assertEquals("up.txt", exchange.getMessage().getBody());
            assertEquals("data", Files.readString(root.resolve("in/up.txt")));
            // Each saved file gets a sidecar named after it with ".metadata.json" appended.
            assertTrue(Files.exists(root.resolve("in/up.txt.metadata.json")));

            // an unknown protocol fails the exchange and saves nothing
            assertThrows(Exception.class, () -> processor.process(upload(context, "nosuch", "x.txt", "data")));
            // Nothing may appear under the root for the rejected upload.
            assertFalse(Files.exists(root.resolve("x.txt")));
        }
    }
}
