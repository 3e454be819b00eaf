/*
 * Checks that the connector registry picks the in or out connector of the profile named by the
 * first listed profile header that has a value, writing the chosen endpoint into the
 * NTX_target_connector header. connector builds minimal connector infos that differ only in
 * direction, profile and endpoint.
 */
package ru.alrevia.platform.services.runtime.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.DefaultExchange;
import org.junit.jupiter.api.Test;

import ru.alrevia.platform.services.runtime.AlreviaServiceConnectorInfo;

class AlreviaServiceConnectorRegistryTest {

    static AlreviaServiceConnectorInfo connector(String direction, String profile, String endpoint) {
        return new AlreviaServiceConnectorInfo() {
            public String getProfileId() { return profile; }
            public String getServiceId() { return "service"; }
            public String getDirection() { return direction; }
            public String getEndpoint() { return endpoint; }
        };
    }

    @Test
    void findsTheConnectorOfTheProfileNamedByTheFirstPresentHeader() throws Exception {
        AlreviaServiceConnectorRegistry registry = new AlreviaServiceConnectorRegistry();
        // Headers are tried in this order; below, X-SystemId is present but null, so X-SystemName
        // decides.
        registry.setProfileNameHeaders(List.of("X-SystemId", "X-SystemName"));
        registry.register(connector("in", "shop", "direct-vm:shop-in"));
        registry.register(connector("out", "shop", "direct-vm:shop-out"));

        Exchange exchange = new DefaultExchange(new DefaultCamelContext());
        exchange.getIn().setHeader("X-SystemId", null);
        exchange.getIn().setHeader("X-SystemName", "shop");
        // The same exchange is reused, so the out lookup overwrites the header the in lookup set.
        registry.inConnectorFind(exchange);
        assertEquals("direct-vm:shop-in", exchange.getIn().getHeader("NTX_target_connector"));
        registry.outConnectorFind(exchange);
        assertEquals("direct-vm:shop-out", exchange.getIn().getHeader("NTX_target_connector"));

        Exchange unknown = new DefaultExchange(new DefaultCamelContext());
        unknown.getIn().setHeader("X-SystemId", "other");
        registry.inConnectorFind(unknown);
        // A profile with no registered connector leaves the header unset rather than failing.
        assertNull(unknown.getIn().getHeader("NTX_target_connector"));
    }
}
