/*
 * Checks how RoutingResolver ties the endpoints of a Camel route source to nodes of a
 * RoutingModel, and how problems and runtime state show on the links. model() builds a model with
 * a system profile, two outbound connectors, a queue listener route and route r1, whose source is
 * parsed as it is added, then resolves it once; each test gets its own model. Links are looked up
 * by their raw target. RuntimeOverlay combines a link's map with runtime information keyed by
 * object id.
 */
package ru.alrevia.platform.profiles.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RoutingResolverTest {

    /**
     * Four outbound endpoints: system:crm with a soap protocol hint under a when, system:billing
     * under otherwise, a JMS queue, and a toD with an expression; the from endpoint yields no
     * link, as the count of 4 confirms.
     */
    static final String ROUTE = "<routes xmlns=\"http://camel.apache.org/schema/blueprint\"><route>"
            + "<from uri=\"direct-vm:in\"/>"
            + "<choice><when><simple>${header.kind} == 'a'</simple>"
            + "<to uri=\"system:crm?connectorProtocol=soap\"/></when>"
            + "<otherwise><to uri=\"system:billing\"/></otherwise></choice>"
            + "<to uri=\"jms:queue:orders\"/>"
            + "<toD uri=\"system:${header.target}\"/>"
            + "</route></routes>";

    static RoutingModel model() {
        RoutingModel model = new RoutingModel();
        // System crm has the profile crm and two out connectors that differ only in protocol.
        model.addNode(new RoutingNode("crm", RoutingNode.Kind.PROFILE).setSystem("crm"));
        model.addNode(new RoutingNode("crm-rest", RoutingNode.Kind.CONNECTOR).setSystem("crm").setDirection("out")
                .setProtocol("rest").setConnectorType("http"));
        model.addNode(new RoutingNode("crm-soap", RoutingNode.Kind.CONNECTOR).setSystem("crm").setDirection("out")
                .setProtocol("soap").setConnectorType("http"));
        // Stands for a route consuming queue orders.
        model.addNode(new RoutingNode("orders-listener", RoutingNode.Kind.ROUTE).setListensTo("queue").setQueueOrTopicName("orders"));
        model.addNode(new RoutingNode("r1", RoutingNode.Kind.ROUTE));
        model.addSource("r1", "main", ROUTE);
        // Resolved once here; a source added later is still parsed, as the broken-source test
        // shows.
        new RoutingResolver().resolve(model);
        return model;
    }

    /**
     * Returns the first link with that raw target, or null.
     */
    static RoutingLink link(RoutingModel model, String target) {
        return model.getLinks().stream().filter(l -> target.equals(l.getTarget())).findFirst().orElse(null);
    }

    @Test
    void systemLinkResolvesToThePreferredConnector() {
        RoutingLink crm = link(model(), "crm");
        assertNotNull(crm);
        assertEquals("crm", crm.getResolvedTargetId());
        // connectorProtocol=soap picks crm-soap over crm-rest, and the choice is recorded as rule
        // PREFERRED.
        assertEquals("crm-soap", crm.getResolvedConnectorId());
        assertEquals("PREFERRED", crm.getRule());
        // The condition is the when's simple expression.
        assertEquals("${header.kind} == 'a'", crm.getCondition());
        assertEquals(RoutingLink.Status.RESOLVED, crm.getStatus());
    }

    @Test
    void unknownProfileDynamicTargetAndQueueListener() {
        RoutingModel model = model();
        // No node has system billing, so its link is an error; because it sits under otherwise,
        // its condition is the word "otherwise".
        assertEquals(RoutingLink.Status.ERROR, link(model, "billing").getStatus());
        assertEquals("otherwise", link(model, "billing").getCondition());
        // A toD uri with an expression stays DYNAMIC and keeps the expression as its target.
        assertEquals(RoutingLink.Status.DYNAMIC, link(model, "${header.target}").getStatus());
        // jms:queue:orders gives target orders of type QUEUE, resolved to the route listening on
        // queue orders.
        RoutingLink queue = link(model, "orders");
        assertEquals(RoutingLink.TargetType.QUEUE, queue.getTargetType());
        assertEquals("orders-listener", queue.getResolvedTargetId());
        assertEquals(model.getLinks().size(), 4);
    }

    @Test
    void brokenSourceIsAProblemAndNotRunningTargetIsOverlaid() {
        RoutingModel model = model();
        // Cut off in the middle of an attribute, so the XML can't be parsed.
        model.addSource("r1", "broken", "<routes><to uri=");
        // This is the first problem, so the valid main source added none; the problem is tagged
        // with the route id and the source name.
        assertTrue(model.getProblems().get(0).startsWith("r1 [broken]: cannot parse source"));
        // crm-soap is reported with state Resolved, not running.
        Map<String, Object> overlaid = RuntimeOverlay.apply(link(model, "crm").toMap(),
                Map.of("crm-soap", ObjectRuntimeInfo.of("1.0", "Resolved", 0L)));
        // A statically resolved link whose connector isn't running becomes WARNING, and its static
        // status is kept under STATIC_STATUS.
        assertEquals("WARNING", overlaid.get("status"));
        assertEquals("RESOLVED", overlaid.get(RuntimeOverlay.STATIC_STATUS));
    }

    @Test
    void aSourceNamingADtdIsReadWithoutFetchingIt() {
        RoutingModel model = new RoutingModel();
        // The DOCTYPE names a DTD that exists nowhere, yet parsing succeeds with no problems, so
        // the DTD is not loaded; the routes element carries no namespace either.
        model.addSource("r2", "main", "<!DOCTYPE routes SYSTEM \"routes.dtd\"><routes><route><to uri=\"system:crm\"/></route></routes>");
        assertTrue(model.getProblems().isEmpty(), model.getProblems().toString());
        // The link appears without a resolve call and with no nodes in the model.
        assertEquals("crm", model.getLinks().get(0).getTarget());
    }
}
