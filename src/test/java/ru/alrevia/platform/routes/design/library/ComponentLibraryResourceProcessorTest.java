/*
 * Runs a component library end to end. A bundle's library files are copied into file storage, the
 * manager reads its schemas from that storage, and ComponentLibraryResourceProcessor applies the
 * library's transforms through the resource processor dispatcher. Components are built by hand,
 * their private fields injected with set, and each is activated with a mocked ComponentContext
 * before the next one uses it. One temporary directory is the storage root and the other holds the
 * files standing for bundle entries. WrapProcessor makes each applied transform visible in the
 * result, so the choice and order of transforms can be read from one string.
 */
package ru.alrevia.platform.routes.design.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;

import ru.alrevia.esb.resources.impl.file.FileResourceProvider;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.core.producer.resources.AlreviaResourceProducingProcessor;
import ru.alrevia.platform.core.producer.resources.impl.AlreviaResourceProcessorServiceImpl;
import ru.alrevia.platform.routes.design.library.impl.ComponentLibraryManagerImpl;
import ru.alrevia.platform.routes.design.library.storage.ComponentLibraryStorage;
import ru.alrevia.platform.routes.design.library.storage.ProvidedLibraryDescriptor;

class ComponentLibraryResourceProcessorTest {

    /**
     * Written with single quotes and turned into JSON by swapping them for double quotes. Both
     * transforms use processor wrap, and only b.xsl carries the object filter (type=b).
     */
    static final String LIBRARY = "{'library':'demo','schemas':[{'root':'route.xsd','namespace':'urn:demo','prefix':'d',"
            + "'transform':[{'processor':'wrap','source':'xsl/a.xsl'},"
            + "{'processor':'wrap','source':'xsl/b.xsl','objectFilter':'(type=b)'}]}]}";

    @TempDir
    Path store;
    @TempDir
    Path bundleFiles;

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** A processor that names the source it was given around the value. */
    static class WrapProcessor implements AlreviaResourceProducingProcessor {
        @Override
        public String getName() {
            return "wrap";
        }

        @Override
        public Object process(Object value, Map<String, Object> properties) {
            // the source is resolved against the library URL where the JVM knows alrevia-resource URLs
            String source = properties.get("source").toString();
            // Keeps the part from "xsl/" on, so ".../demo/xsl/a.xsl" becomes "xsl/a.xsl", then
            // wraps the value in parentheses; the result doesn't depend on where the store lies.
            return source.substring(source.indexOf("xsl/")) + "(" + value + ")";
        }
    }

    @Test
    void bundledLibraryIsStoredAndItsTransformationsChainedByContext() throws Exception {
        // Laid out under the library path as a bundle would carry it; b.xsl is never written.
        Path lib = bundleFiles.resolve("ru/alrevia/component-library/demo");
        Files.createDirectories(lib.resolve("xsl"));
        Files.write(lib.resolve("library.json"), LIBRARY.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        Files.write(lib.resolve("xsl/a.xsl"), "<a/>".getBytes(StandardCharsets.UTF_8));
        Bundle bundle = mock(Bundle.class);
        // The bundle's lastModified of 7 must end up in libraries.json.
        when(bundle.getLastModified()).thenReturn(7L);
        String libraryPath = ProvidedLibraryDescriptor.LIBRARY_PATH + "/demo/";
        // findEntries yields only library.json and a.xsl, as file URLs.
        when(bundle.findEntries(libraryPath, "*.*", true)).thenReturn(Collections.enumeration(Arrays.asList(
                lib.resolve("library.json").toUri().toURL(), lib.resolve("xsl/a.xsl").toUri().toURL())));

        FileResourceProvider files = new FileResourceProvider();
        files.setRoot(store);
        ComponentLibraryStorage storage = new ComponentLibraryStorage();
        set(storage, "resourceProvider", files);
        storage.activate(mock(ComponentContext.class));
        // The library model is parsed from the same JSON the bundle carries.
        ComponentLibraryStorage.Library library = JSONUtils.GSON.fromJson(
                JSONUtils.getJsonRootObject(LIBRARY.replace('\'', '"')), ComponentLibraryStorage.Library.class);
        storage.addLibrary(new ProvidedLibraryDescriptor(bundle, libraryPath, "demo"), library);
        // a.xsl is copied to <library>/<path> under the store root.
        assertEquals("<a/>", new String(Files.readAllBytes(store.resolve("demo/xsl/a.xsl")), StandardCharsets.UTF_8));
        assertTrue(new String(Files.readAllBytes(store.resolve("libraries.json")), StandardCharsets.UTF_8).contains("\"lastModified\":7"));

        // Built after the storage holds demo; its lookup by namespace then finds the schema with
        // prefix d.
        ComponentLibraryManagerImpl manager = new ComponentLibraryManagerImpl();
        set(manager, "libraryStorage", storage);
        manager.activate(mock(ComponentContext.class));
        assertEquals("d", manager.getSchemasForNamespace("urn:demo").get(0).getPrefix());

        AlreviaResourceProcessorServiceImpl dispatcher = new AlreviaResourceProcessorServiceImpl();
        dispatcher.addProcessor(new WrapProcessor());
        ComponentLibraryResourceProcessor processor = new ComponentLibraryResourceProcessor();
        set(processor, "producingProcessorService", dispatcher);
        set(processor, "componentLibraryManager", manager);
        // The library processor is registered with the same dispatcher it was given, so the
        // dispatcher can reach it and it can reach wrap.
        dispatcher.addProcessor(processor);

        Map<String, Object> properties = new HashMap<>();
        properties.put("processor", "component-library");
        // Context type a meets no object filter, so only a.xsl applies.
        properties.put("resourceContext", Collections.singletonMap("type", "a"));
        assertEquals("xsl/a.xsl(v)", dispatcher.process("v", properties));
        // Parameters with type b satisfy b.xsl's filter, so both transforms apply in listed order:
        // a first, then b around its result.
        properties.put("parameters", Collections.singletonMap("type", "b"));
        assertEquals("xsl/b.xsl(xsl/a.xsl(v))", dispatcher.process("v", properties));
        // a name no processor has leaves the value as it is
        assertEquals("v", dispatcher.process("v", Collections.singletonMap("processor", "none")));
    }
}
