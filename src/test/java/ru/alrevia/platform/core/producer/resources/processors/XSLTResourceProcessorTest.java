/*
 * Runs an XSLT stylesheet end to end through the resource processor dispatcher. Stylesheets are
 * saved into a file-backed resource store under a temporary root, and the same resource service is
 * given to the XSLT processor and to ResourceUrlHandlerProvider, so that an xsl:import inside a
 * stylesheet can be read through a URL. The dispatcher picks the processor from the "processor"
 * property and the stylesheet from "source". The test checks an import with a parameter override,
 * explicit parameters, a missing stylesheet and input that is not XML.
 */
package ru.alrevia.platform.core.producer.resources.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

import ru.alrevia.esb.resources.impl.file.FileResourceProvider;
import ru.alrevia.esb.resources.impl.service.AlreviaResourceServiceImpl;
import ru.alrevia.platform.core.producer.resources.impl.AlreviaResourceProcessorServiceImpl;
import ru.alrevia.platform.core.producer.resources.impl.AlreviaResourcesURIResolver;

class XSLTResourceProcessorTest {

    @TempDir
    Path root;

    void save(AlreviaResourceServiceImpl service, String location, String text) throws Exception {
        // Text is saved as UTF-8 through the resource's own save method, creating it in the store.
        service.getResource(location).save(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void dispatcherTransformsWithAStylesheetAndItsImports() throws Exception {
        AlreviaResourceServiceImpl resources = new AlreviaResourceServiceImpl(mock(BundleContext.class));
        FileResourceProvider store = new FileResourceProvider();
        store.setRoot(root);
        // With this provider added, locations with its prefix map to files under root; hello.xsl
        // ends up at root/xsl/hello.xsl, as the last assertion checks.
        resources.addProvider(store);
        // The provider's static field has to be set before any transform opens an imported
        // stylesheet by URL.
        ResourceUrlHandlerProvider.service = resources;
        // The default greeting is 'Hello' and the template turns /name into a g element holding
        // greeting, a space and the upper-cased text; upper-case needs an XSLT 2.0 processor.
        save(resources, "alrevia-file-internal:xsl/hello.xsl", "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:output omit-xml-declaration='yes'/><xsl:param name='greeting' select=\"'Hello'\"/>"
                + "<xsl:template match='/name'><g><xsl:value-of select=\"concat($greeting, ' ', upper-case(.))\"/></g></xsl:template></xsl:stylesheet>");
        // The import href is relative, and the importing stylesheet's own greeting takes
        // precedence over the imported one.
        save(resources, "alrevia-file-internal:xsl/polite.xsl", "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:import href='hello.xsl'/><xsl:param name='greeting' select=\"'Good day'\"/></xsl:stylesheet>");

        XSLTResourceProcessor xslt = new XSLTResourceProcessor();
        xslt.alreviaResourceService = resources;
        // This resolver is what lets the relative href hello.xsl resolve against polite.xsl's
        // location in the store.
        xslt.xslResourceUriResolver = new AlreviaResourcesURIResolver();
        AlreviaResourceProcessorServiceImpl dispatcher = new AlreviaResourceProcessorServiceImpl();
        dispatcher.addProcessor(xslt);

        Map<String, Object> properties = new HashMap<>();
        properties.put("processor", "xslt");
        properties.put("source", "alrevia-file-internal:xsl/polite.xsl");
        // Traced: the text world becomes WORLD, and the greeting comes from polite.xsl, giving
        // "Good day WORLD".
        assertEquals("<g>Good day WORLD</g>", dispatcher.process("<name>world</name>", properties));
        properties.put("source", "alrevia-file-internal:xsl/hello.xsl");
        // A parameter passed in the properties replaces the stylesheet's default, so hello.xsl now
        // yields "Hi WORLD".
        properties.put("parameters", Collections.singletonMap("greeting", "Hi"));
        assertEquals("<g>Hi WORLD</g>", dispatcher.process("<name>world</name>", properties));

        // a stylesheet that is not there leaves the value as it is; input that is no XML fails
        properties.put("source", "alrevia-file-internal:xsl/none.xsl");
        assertEquals("<name/>", dispatcher.process("<name/>", properties));
        properties.put("source", "alrevia-file-internal:xsl/hello.xsl");
        assertThrows(Exception.class, () -> dispatcher.process("not xml", properties));
        // The store keeps the path after the location prefix as a relative path under root.
        assertTrue(root.resolve("xsl/hello.xsl").toFile().exists());
    }
}
