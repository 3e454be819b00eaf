/*
 * Runs a whole GET through ODataEngineImpl. An adapter collector feeds an Edm handler, and a
 * single adapter processor serves an in-memory provider registered under the name demo. get fakes
 * a servlet GET with Mockito, captures the response bytes, asserts status 200 and returns the body
 * as UTF-8 text. The one test reads $metadata and then the Products entity set.
 */
package ru.alrevia.esb.extras.odata.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.server.api.uri.UriInfo;
import org.junit.jupiter.api.Test;

import ru.alrevia.esb.extras.odata.common.adapter.ODataAdapterImpl;
import ru.alrevia.esb.extras.odata.common.data.DefaultODataProvider;
import ru.alrevia.esb.extras.odata.common.edm.ODataEdmProvider;
import ru.alrevia.esb.extras.odata.engine.edm.ODataEdmProviderHandler;
import ru.alrevia.esb.extras.odata.engine.processor.ODataAdapterProcessor;
import ru.alrevia.esb.extras.odata.engine.provision.ODataAdapterCollector;

class ODataEngineImplTest {

    /** An in-memory provider over DefaultODataProvider's map. */
    static class MemoryProvider extends DefaultODataProvider {
        /**
         * Entity sets keyed by name; the test fills only Products.
         */
        final Map<String, EntityCollection> data = new HashMap<>();

        @Override
        protected Map<String, EntityCollection> getData() {
            return data;
        }

        /**
         * The write methods are left empty because the test only reads.
         */
        @Override
        public Entity createEntity(UriInfo uriInfo, Entity entityToCreate, String rawServiceUri) {
            return null;
        }

        @Override
        public void updateEntity(UriInfo uriInfo, Entity entityToUpdate) {
        }

        @Override
        public void deleteEntity(UriInfo uriInfo) {
        }
    }

    static String get(ODataEngineImpl engine, String path) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn("GET");
        // The request URL and URI carry the same path under /odata/v4/.
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://h/odata/v4/" + path));
        when(request.getRequestURI()).thenReturn("/odata/v4/" + path);
        when(request.getContextPath()).thenReturn("");
        when(request.getServletPath()).thenReturn("/odata");
        // No request headers at all, so the formats come from Olingo's defaults: XML for $metadata
        // and JSON for the entity set, which is what the assertions expect.
        when(request.getHeaderNames()).thenReturn(Collections.emptyEnumeration());
        HttpServletResponse response = mock(HttpServletResponse.class);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Only write(int) is overridden, so every byte the engine writes lands in body.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener writeListener) { }
            public void write(int b) { body.write(b); }
        });
        engine.process(request, response);
        // Without a count, verify means exactly one call with 200.
        verify(response).setStatus(200);
        return body.toString(StandardCharsets.UTF_8);
    }

    @Test
    void servesTheMetadataAndEntitySetsOfARegisteredAdapter() throws Exception {
        ODataEdmProviderHandler handler = new ODataEdmProviderHandler("Alrevia", "Container");
        ODataAdapterCollector collector = new ODataAdapterCollector(handler);
        // The same collector goes to the engine and to the processor, so both see the adapters
        // registered on it afterwards.
        ODataEngineImpl engine = new ODataEngineImpl(collector, List.of(new ODataAdapterProcessor(collector)));

        MemoryProvider provider = new MemoryProvider();
        EntityCollection products = new EntityCollection();
        products.getEntities().add(new Entity()
                .addProperty(new Property(null, "ID", ValueType.PRIMITIVE, 1))
                .addProperty(new Property(null, "Name", ValueType.PRIMITIVE, "apple")));
        provider.data.put("Products", products);
        collector.register(new ODataAdapterImpl("demo", provider, null,
                new ODataEdmProvider(Paths.get("examples/odata-model.json").toUri().toString())));

        // the container with its entity sets is part of the combined $metadata
        assertTrue(get(engine, "$metadata").contains("<EntityContainer Name=\"Container\"><EntitySet Name=\"Products\""));
        // Price is missing from the stored entity but comes out as null, because the output
        // follows the model's Product type; the context URL is relative.
        assertEquals("{\"@odata.context\":\"$metadata#Products\",\"value\":[{\"ID\":1,\"Name\":\"apple\",\"Price\":null}]}",
                get(engine, "Products"));
    }
}
