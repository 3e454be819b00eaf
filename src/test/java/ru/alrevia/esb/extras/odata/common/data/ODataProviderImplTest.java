/*
 * Tests ODataProviderImpl against the Product type of examples/odata-model.json, with a Mockito
 * ProducerTemplate in place of the Camel route. setUp wires the model, the SQL translator and the
 * names of the value and count fields in the reply JSON. uri parses a path and query against the
 * same model, as Olingo would. The stubs check the headers the provider sends and return what a
 * route would: a JSON stream for reads, or the same exchange with generated keys for creates. One
 * case shows a failing route surfacing as DataProviderException.
 */
package ru.alrevia.esb.extras.odata.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.core.uri.parser.Parser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.alrevia.esb.extras.odata.common.edm.ODataEdmProvider;
import ru.alrevia.esb.extras.odata.common.exception.DataProviderException;
import ru.alrevia.esb.extras.odata.common.translator.ODataToSQL;
import ru.alrevia.esb.extras.odata.common.util.ODataUtil;
import ru.alrevia.esb.extras.odata.engine.edm.ODataEdmProviderHandler;

/** The provider against the route's contract: headers out, JSON or generated keys back. */
class ODataProviderImplTest {

    /**
     * A plain mock: any call not stubbed in a test returns null.
     */
    ProducerTemplate template = mock(ProducerTemplate.class);
    ODataProviderImpl provider = new ODataProviderImpl();
    Edm edm;

    @BeforeEach
    void setUp() throws Exception {
        // The path is relative, so it resolves against the working directory and the tests must
        // run from the module root.
        ODataEdmProvider model = new ODataEdmProvider(Paths.get("examples/odata-model.json").toUri().toString());
        ODataEdmProviderHandler handler = new ODataEdmProviderHandler("Alrevia", "Container");
        handler.append(model);
        // This Edm is used only to parse test URIs; the provider is given the model object itself.
        edm = OData.newInstance().createServiceMetadata(handler, new ArrayList<>()).getEdm();
        provider.setTemplate(template);
        provider.setoDataUtil(new ODataUtil());
        provider.setoDataEdmProvider(model);
        provider.setoDataTranslator(new ODataToSQL(new ODataUtil()));
        // The keys in the reply JSON where the provider reads the rows and the total count.
        provider.setValueName("value");
        provider.setCountName("count");
    }

    UriInfo uri(String path, String query) throws Exception {
        return new Parser(edm, OData.newInstance()).parseUri(path, query, null, "http://h/odata");
    }

    @Test
    void filterSendsTheQueryHeadersAndReadsTheReply() throws Exception {
        // isNull matches the null body a filter request sends, and the answer checks the header
        // map itself.
        when(template.sendBodyAndHeaders(eq("direct-vm:demo"), eq(ExchangePattern.InOut), isNull(), anyMap())).thenAnswer(call -> {
            Map<String, Object> headers = call.getArgument(3);
            // The property Price maps to the column PRICE, and the number 4 is written as the
            // quoted literal '4'.
            assertEquals("select e.* from Product e where e.PRICE > '4' ", headers.get("NTX_query"));
            // $skip=1 becomes NTX_first 1, $top=2 becomes NTX_max 2, and $count=true becomes
            // NTX_count true.
            assertEquals(1, headers.get("NTX_first"));
            assertEquals(2, headers.get("NTX_max"));
            assertEquals(true, headers.get("NTX_count"));
            // The reply uses column names: the provider maps NAME and PRICE back to the properties
            // Name and Price. count 5 is the total across pages, not the one row returned.
            return new ByteArrayInputStream("{\"value\":[{\"ID\":3,\"NAME\":\"plum\",\"PRICE\":12.0}],\"count\":5}"
                    .getBytes(StandardCharsets.UTF_8));
        });
        EntityCollection result = provider.filter(uri("Products", "$filter=Price%20gt%204&$skip=1&$top=2&$count=true"));
        assertEquals(5, result.getCount());
        Entity plum = result.getEntities().get(0);
        assertEquals(3, plum.getProperty("ID").getValue());
        assertEquals("plum", plum.getProperty("Name").getValue());
        assertEquals(12.0, plum.getProperty("Price").getValue());
    }

    @Test
    void aFailingRouteBecomesADataProviderException() throws Exception {
        // CamelExecutionException wraps the route's cause; the provider's exception carries the
        // cause's message, Syntax error, not the wrapper's failed.
        when(template.sendBodyAndHeaders(any(String.class), any(ExchangePattern.class), any(), anyMap()))
                .thenThrow(new CamelExecutionException("failed", null, new IllegalStateException("Syntax error")));
        // A null query means no options, so every Product is asked for.
        DataProviderException e = assertThrows(DataProviderException.class, () -> provider.filter(uri("Products", null)));
        assertEquals("Syntax error", e.getMessage());
    }

    @Test
    void createTakesTheGeneratedKeyFromTheReturnedMessage() throws Exception {
        CamelContext context = new DefaultCamelContext();
        // A real context for the template to hand out, since here send takes an exchange rather
        // than a body.
        when(template.getCamelContext()).thenReturn(context);
        when(template.send(eq("direct-vm:demo"), any(Exchange.class))).thenAnswer(call -> {
            Exchange exchange = call.getArgument(1);
            assertEquals("insert into Product (NAME) values ('fig')", exchange.getIn().getHeader("NTX_query"));
            // The header is set in the shape the Camel SQL component uses: a list of rows, each a
            // map from column to value.
            exchange.getIn().setHeader("CamelGeneratedKeysRows", List.of(Map.of("ID", 101)));
            return exchange;
        });
        Entity created = provider.createEntity(uri("Products", null),
                new Entity().addProperty(new Property(null, "Name", ValueType.PRIMITIVE, "fig")), "http://h/odata");
        // The int 101 from the row comes back as the long 101L.
        assertEquals(101L, created.getProperty("ID").getValue());
    }
}
