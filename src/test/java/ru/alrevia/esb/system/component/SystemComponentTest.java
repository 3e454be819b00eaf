/*
 * Builds one crm profile whose output holds a single endpoint connector aimed at
 * direct-vm:crm-out. FrameworkUtil is mocked statically so that the bundle of SystemProducer
 * serves a SystemCollectorListener holding that profile. The Camel context gets the system
 * component and two routes: one plays the profile's entry route and one plays the crm system. A
 * request sent to a system endpoint goes in through the component and its reply comes back from
 * crm.
 */
package ru.alrevia.esb.system.component;

import static ru.alrevia.platform.testing.OsgiMocks.bundleServing;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import ru.alrevia.esb.system.common.exception.ProfileNotFound;
import ru.alrevia.esb.system.profile.commons.connectors.out.EndpointOutConnector;
import ru.alrevia.esb.system.profile.commons.profile_output.ProfileOutputImpl;
import ru.alrevia.esb.system.registry.systems.profile.SystemCollectorListener;
import ru.alrevia.esb.system.registry.systems.profile.collector.SystemProfileNamedListener;
import ru.alrevia.esb.system.registry.systems.profile.impl.defaults.DefaultSystemProfile;

/**
 * system:crm reaches the crm profile found in the registry service, runs the profile's entry
 * route (as the default-route template declares it) and leaves through the system's out connector.
 */
class SystemComponentTest {

    private CamelContext camel;
    private MockedStatic<FrameworkUtil> frameworkUtil;
    /**
     * Bodies the crm route received, in order; it stays empty when a request never reaches crm.
     */
    private final List<Object> received = new CopyOnWriteArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        ProfileOutputImpl output = new ProfileOutputImpl();
        output.setSystemName("crm");
        EndpointOutConnector connector = new EndpointOutConnector();
        connector.setSystemName("crm");
        connector.setEndpointName("out");
        // The connector's Camel target is given in its params under the key uri.
        connector.setParams(Map.of("uri", "direct-vm:crm-out"));
        output.register(connector);
        DefaultSystemProfile profile = new DefaultSystemProfile();
        profile.setSystemName("crm");
        profile.setProfileOutput(output);
        SystemProfileNamedListener listener = new SystemProfileNamedListener();
        listener.register(profile);

        Bundle bundle = bundleServing(SystemCollectorListener.class, listener);
        frameworkUtil = mockStatic(FrameworkUtil.class);
        // Only the bundle of SystemProducer is stubbed. The static mock stays active on this
        // thread until tearDown closes it.
        frameworkUtil.when(() -> FrameworkUtil.getBundle(SystemProducer.class)).thenReturn(bundle);

        camel = new DefaultCamelContext();
        camel.addComponent("system", new SystemComponent());
        camel.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                // Plays the crm profile's entry route and passes the exchange to sendTo on the
                // output.
                from("direct-vm:profile-crm-enter-point").bean(output, "sendTo");
                // Plays the crm system: it records the body it got and replies with that body plus
                // handled by crm.
                from("direct-vm:crm-out").process(e -> received.add(e.getMessage().getBody()))
                        .setBody(simple("${body} handled by crm"));
            }
        });
        camel.start();
    }

    @AfterEach
    void tearDown() {
        camel.stop();
        frameworkUtil.close();
    }

    @Test
    void sendsToTheSystemsProfile() {
        Object reply = camel.createProducerTemplate().requestBody("system:crm?connectorType=rest", "hello");

        // crm got the original body exactly once, and the reply is the one crm built, passed back
        // to the caller.
        assertEquals(List.of("hello"), received);
        assertEquals("hello handled by crm", reply);
    }

    @Test
    void unknownSystemHasNoProfile() {
        CamelExecutionException e = assertThrows(CamelExecutionException.class,
                () -> camel.createProducerTemplate().requestBody("system:billing", "hello"));
        // With no profile for billing, the call fails with ProfileNotFound, which Camel wraps in
        // CamelExecutionException, and nothing reaches crm.
        assertInstanceOf(ProfileNotFound.class, e.getCause());
        assertTrue(received.isEmpty());
    }
}
