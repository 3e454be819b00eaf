/*
 * Checks how ConnectorSelector picks an out connector of a system profile for an exchange and
 * records its id in the PROP_TARGET_CONNECTOR header. The selector gets a profile and a JSON
 * config listing the connector properties to compare, the match pattern and options. process then
 * compares those properties with source headers or with a preferred-connector header. Exchanges
 * are mocks whose in message keeps its headers in a plain map, so each test asserts on that map
 * after process returns.
 */
package ru.alrevia.platform.profiles.runtime.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.junit.jupiter.api.Test;

import ru.alrevia.platform.profiles.runtime.InConnector;
import ru.alrevia.platform.profiles.runtime.OutConnector;
import ru.alrevia.platform.profiles.runtime.SystemProfile;
import ru.alrevia.platform.profiles.runtime.impl.OutConnectorImpl;
import ru.alrevia.platform.services.runtime.exceptions.ConnectorNotFound;

class ConnectorSelectorTest {

    /**
     * Only id and type are set; protocol stays unset unless the test sets it.
     */
    static OutConnectorImpl connector(String id, String type) {
        OutConnectorImpl c = new OutConnectorImpl();
        c.setId(id);
        c.setType(type);
        return c;
    }

    /**
     * A profile with id sys1, no in connectors, and the given out connectors and default.
     */
    static SystemProfile profile(List<OutConnector> out, OutConnector defaultConnector) {
        return new SystemProfile() {
            public String getId() { return "sys1"; }
            public String getType() { return "system"; }
            public List<InConnector> getInConnectors() { return List.of(); }
            public List<OutConnector> getOutConnectors() { return out; }
            public OutConnector getDefaultOutConnector() { return defaultConnector; }
        };
    }

    /**
     * Header reads, writes and removals all go to the given map, which must therefore be mutable;
     * a map from Map.of would throw on setHeader.
     */
    static Exchange exchange(Map<String, Object> headers) {
        Message message = mock(Message.class);
        when(message.getHeader(anyString())).thenAnswer(i -> headers.get(i.getArgument(0, String.class)));
        when(message.getHeaders()).thenReturn(headers);
        doAnswer(i -> headers.put(i.getArgument(0), i.getArgument(1))).when(message).setHeader(anyString(), any());
        doAnswer(i -> headers.remove(i.getArgument(0, String.class))).when(message).removeHeader(anyString());
        Exchange exchange = mock(Exchange.class);
        when(exchange.getIn()).thenReturn(message);
        return exchange;
    }

    static ConnectorSelector selector(SystemProfile profile, String config) {
        ConnectorSelector selector = new ConnectorSelector();
        selector.setProfile(profile);
        selector.setConfig(config);
        return selector;
    }

    @Test
    void selectsTheConnectorMatchingTheSourceHeader() throws Exception {
        // Property connector.type is compared with "=" and read from the header
        // NTX_SOURCE_connector_type: after the NTX_SOURCE_ prefix, the dot becomes an underscore.
        ConnectorSelector selector = selector(
                profile(List.of(connector("a", "ccn1"), connector("b", "ccn2")), null),
                "{\"properties\":[\"connector.type\"],\"patterns\":[\"=\"]}");
        Map<String, Object> headers = new HashMap<>(Map.of("NTX_SOURCE_connector_type", "ccn2"));
        selector.process(exchange(headers));
        // Only b has type ccn2.
        assertEquals("b", headers.get(ConnectorSelector.PROP_TARGET_CONNECTOR));
    }

    @Test
    void preferredWinsOverSourceAndIsConsumed() throws Exception {
        ConnectorSelector selector = selector(
                profile(List.of(connector("a", "ccn1"), connector("b", "ccn2")), null),
                "{\"properties\":[\"connector.type\"],\"patterns\":[\"=\"]}");
        // The preferred header is a JSON object of property values; ccn1 names a, while the source
        // header names b.
        Map<String, Object> headers = new HashMap<>(Map.of(
                "NTX_SOURCE_connector_type", "ccn2",
                ConnectorSelector.PROP_PREFERRED_CONNECTOR, "{\"connector.type\":\"ccn1\"}"));
        selector.process(exchange(headers));
        assertEquals("a", headers.get(ConnectorSelector.PROP_TARGET_CONNECTOR));
        // The preferred header is removed once it has been used.
        assertFalse(headers.containsKey(ConnectorSelector.PROP_PREFERRED_CONNECTOR));
    }

    @Test
    void mandatoryPreferredMissFailsInsteadOfFallingBack() {
        // d is the profile default and matches nothing either.
        OutConnectorImpl fallback = connector("d", "ccn9");
        ConnectorSelector selector = selector(
                profile(List.of(connector("a", "ccn1"), connector("b", "ccn2")), fallback),
                "{\"properties\":[\"connector.type\"],\"patterns\":[\"=\"]}");
        // No connector has type ccn7, and the mandatory flag is TRUE.
        Map<String, Object> headers = new HashMap<>(Map.of(
                ConnectorSelector.PROP_PREFERRED_CONNECTOR, "{\"connector.type\":\"ccn7\"}",
                ConnectorSelector.PROP_CONNECTOR_PREFERRED_AS_MANDATORY, Boolean.TRUE));
        // Because the preference is mandatory, the miss throws ConnectorNotFound instead of
        // falling back to d, and no target is set.
        assertThrows(ConnectorNotFound.class, () -> selector.process(exchange(headers)));
        assertFalse(headers.containsKey(ConnectorSelector.PROP_TARGET_CONNECTOR));
    }

    @Test
    void noMatchFallsBackToTheDefaultConnector() throws Exception {
        OutConnectorImpl fallback = connector("d", "ccn9");
        ConnectorSelector selector = selector(
                profile(List.of(connector("a", "ccn1"), connector("b", "ccn2")), fallback),
                "{\"properties\":[\"connector.type\"],\"patterns\":[\"=\"]}");
        // No connector has type ccn5 and nothing is preferred, so d is used.
        Map<String, Object> headers = new HashMap<>(Map.of("NTX_SOURCE_connector_type", "ccn5"));
        selector.process(exchange(headers));
        assertEquals("d", headers.get(ConnectorSelector.PROP_TARGET_CONNECTOR));
    }

    @Test
    void missingLastSourceHeaderIsNotTreatedAsAny() throws Exception {
        // a and b share protocol http, so only type tells them apart.
        OutConnectorImpl a = connector("a", "ccn1");
        a.setProtocol("http");
        OutConnectorImpl b = connector("b", "ccn2");
        b.setProtocol("http");
        // Two properties, with "=:=" giving an equality test for each; treat-no-property-as-any is
        // off and use-default-connector is on.
        ConnectorSelector selector = selector(
                profile(List.of(a, b), connector("d", "ccn9")),
                "{\"properties\":[\"connector.type\",\"connector.protocol\"],\"patterns\":[\"=:=\"],"
                        + "\"options\":{\"treat-no-property-as-any\":false,\"use-default-connector\":true}}");
        // Only the type header is sent; there is no NTX_SOURCE_connector_protocol.
        Map<String, Object> headers = new HashMap<>(Map.of("NTX_SOURCE_connector_type", "ccn1"));
        selector.process(exchange(headers));
        // Although type ccn1 fits a, the absent protocol header matches no connector, so the
        // default d is used.
        assertEquals("d", headers.get(ConnectorSelector.PROP_TARGET_CONNECTOR));
    }
}
