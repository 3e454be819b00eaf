/*
 * Checks the exact SQL text ODataToSQL produces from parsed Olingo URIs on the example model, and
 * the OData 3 filter text from OData4ToOData3. The model and Edm are built once for the whole
 * class, and uri parses a resource path and raw query against them. Expected strings must match
 * exactly, including spacing, quoting and trailing spaces.
 */
package ru.alrevia.esb.extras.odata.common.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.core.uri.parser.Parser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.alrevia.esb.extras.odata.common.edm.ODataEdmProvider;
import ru.alrevia.esb.extras.odata.common.util.ODataUtil;
import ru.alrevia.esb.extras.odata.engine.edm.ODataEdmProviderHandler;

/** The filter translation rules, on the example model (Product: ID, Name as NAME, Price as PRICE). */
class ODataToSQLTest {

    static ODataEdmProvider model;
    static Edm edm;
    static OData odata = OData.newInstance();

    @BeforeAll
    static void edm() throws Exception {
        // Shared by all tests. The relative path resolves against the working directory.
        model = new ODataEdmProvider(Paths.get("examples/odata-model.json").toUri().toString());
        ODataEdmProviderHandler handler = new ODataEdmProviderHandler("Alrevia", "Container");
        handler.append(model);
        edm = odata.createServiceMetadata(handler, new ArrayList<>()).getEdm();
    }

    static UriInfo uri(String path, String query) throws Exception {
        return new Parser(edm, odata).parseUri(path, query, null, "http://h/odata");
    }

    @Test
    void filterOrderAndSelectUseTheMappedNames() throws Exception {
        ODataToSQL sql = new ODataToSQL(new ODataUtil());
        // contains(Name,'l') becomes like concat('%', 'l' , '%'). In where, the column is written
        // as e.PRICE, but in order by it is double-quoted. The number 4 is compared as the string
        // '4'.
        assertEquals("select e.* from Product e where e.PRICE > '4' and e.NAME like concat('%', 'l' , '%') order by e.\"PRICE\" desc ",
                sql.translateFilter(uri("Products", "$filter=Price%20gt%204%20and%20contains(Name,'l')&$orderby=Price%20desc")));
        // $select maps ID and Name to e.ID and e.NAME; with no filter there is no where clause.
        assertEquals("select e.ID, e.NAME from Product e ", sql.translateSelect(uri("Products", "$select=ID,Name")));
        // 'o''neil' in the URI is OData's escape for one quote, and it comes out doubled the same
        // way in the SQL literal.
        assertEquals("select count(e.*) from Product e where e.NAME = 'o''neil' ",
                sql.translateCount(uri("Products", "$filter=Name%20eq%20'o''neil'")));
    }

    @Test
    void aGroupedOrKeepsItsParentheses() throws Exception {
        // The grouping from the URI is kept, so the or is evaluated before the and.
        assertEquals("select e.* from Product e where ( e.PRICE < '4' or e.PRICE > '10' ) and e.NAME = 'plum' ",
                new ODataToSQL(new ODataUtil()).translateFilter(uri("Products", "$filter=(Price%20lt%204%20or%20Price%20gt%2010)%20and%20Name%20eq%20'plum'")));
    }

    @Test
    void odata3FilterUsesSubstringof() throws Exception {
        // The OData 3 form also uses column names, without the e. alias. contains becomes
        // substringof with the value first and the column second, and gt stays as the keyword.
        assertEquals("substringof('a' , NAME ) and PRICE gt 2 ",
                new OData4ToOData3(new ODataUtil()).translateFilter(uri("Products", "$filter=contains(Name,'a')%20and%20Price%20gt%202")));
    }

    @Test
    void createUpdateAndDeleteStatements() throws Exception {
        ODataToSQL sql = new ODataToSQL(new ODataUtil());
        Entity entity = new Entity()
                .addProperty(new Property(null, "Name", ValueType.PRIMITIVE, "it's"))
                .addProperty(new Property(null, "Price", ValueType.PRIMITIVE, 2.5));
        // Values are inlined: the quote in it's is doubled, and 2.5 stays unquoted, unlike filter
        // literals.
        assertEquals("insert into Product (NAME, PRICE) values ('it''s', 2.5)", sql.translateCreate(uri("Products", null),
                model.getEntityTypes().get(new FullQualifiedName("demo", "Product")), entity));
        // coalesce with a null value parameter keeps the current column value, so only the
        // properties that are sent change. The key comes in through NTX_key_ID.
        assertEquals("update Product set NAME = coalesce(:?NTX_value_Name, NAME), PRICE = coalesce(:?NTX_value_Price, PRICE)"
                + " where ID = :?NTX_key_ID", sql.translateUpdate(uri("Products(7)", null)));
        assertEquals("delete from Product where ID = :?NTX_key_ID", sql.translateDelete(uri("Products(7)", null)));
        // The values for the NTX_key_ parameters: 7 from Products(7), keyed by parameter name.
        assertEquals(java.util.Map.of("NTX_key_ID", 7), sql.keyParameters(uri("Products(7)", null)));
    }
}
