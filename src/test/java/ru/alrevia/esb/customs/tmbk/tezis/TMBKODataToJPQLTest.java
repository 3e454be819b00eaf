/*
 * Builds an Olingo Edm from the tmbk-model.json test resource and checks the JPQL text that
 * TMBKODataToJPQL produces from a parsed $filter.
 */
package ru.alrevia.esb.customs.tmbk.tezis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.core.uri.parser.Parser;
import org.junit.jupiter.api.Test;

import ru.alrevia.esb.extras.odata.common.edm.ODataEdmProvider;
import ru.alrevia.esb.extras.odata.common.util.ODataUtil;
import ru.alrevia.esb.extras.odata.engine.edm.ODataEdmProviderHandler;

class TMBKODataToJPQLTest {

    @Test
    void customIdBecomesTheConditionTemplateAndOtherComparisonsStayPlain() throws Exception {
        ODataEdmProviderHandler handler = new ODataEdmProviderHandler("Alrevia", "Container");
        handler.append(new ODataEdmProvider(getClass().getResource("/tmbk-model.json").toString()));
        OData odata = OData.newInstance();
        Edm edm = odata.createServiceMetadata(handler, new ArrayList<>()).getEdm();

        // The %20 escapes are spaces in the raw query. custom_id eq '42' turns into the
        // e.contractor.id condition, with the quoted literal written unquoted as 42. Price gt Cost
        // compares two properties and stays a plain comparison, e.Price > e.Cost. The expected
        // text ends with a space.
        String jpql = new TMBKODataToJPQL(new ODataUtil()).translateFilter(new Parser(edm, odata)
                .parseUri("Docs", "$filter=custom_id%20eq%20'42'%20and%20Price%20gt%20Cost", null, "http://h/odata"));
        assertEquals("select e from Doc e where e.contractor.id = 42 and e.Price > e.Cost ", jpql);
    }
}
