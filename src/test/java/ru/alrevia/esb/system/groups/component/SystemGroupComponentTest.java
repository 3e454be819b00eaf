/*
 * Sends one message through the system-group Camel component and checks it arrives at the
 * profile's destination route with the group name in the NTX_SystemId header. The profile is
 * registered with a named listener, which a mocked OSGi bundle serves. FrameworkUtil.getBundle is
 * stubbed statically so the producer resolves that bundle.
 */
package ru.alrevia.esb.system.groups.component;

import static ru.alrevia.platform.testing.OsgiMocks.bundleServing;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import ru.alrevia.esb.system.groups.registry.system.groups.profile.SystemGroupCollectorListener;
import ru.alrevia.esb.system.groups.registry.system.groups.profile.collector.SystemGroupProfileNamedListener;
import ru.alrevia.esb.system.groups.registry.system.groups.profile.impl.defaults.DefaultSystemGroupProfile;

/**
 * system-group:sales reaches the group profile registered as "sales", which passes the exchange on
 * to its destination in the group's name.
 */
class SystemGroupComponentTest {

    @Test
    void sendsToTheGroupsDestination() throws Exception {
        DefaultSystemGroupProfile profile = new DefaultSystemGroupProfile();
        profile.setProfileName("sales");
        profile.setSystemGroupName("sales-group");
        profile.setDestination("direct:sales");
        SystemGroupProfileNamedListener listener = new SystemGroupProfileNamedListener();
        listener.register(profile);
        Bundle bundle = bundleServing(SystemGroupCollectorListener.class, listener);

        // Collects "body for header" strings from the destination route, in a thread-safe list.
        List<Object> received = new CopyOnWriteArrayList<>();
        CamelContext camel = new DefaultCamelContext();
        camel.addComponent("system-group", new SystemGroupComponent());
        camel.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                // Joining body and header lets one assertion check both, e.g. body "order" and
                // header "sales-group" give "order for sales-group".
                from("direct:sales").process(e -> received.add(e.getMessage().getBody() + " for " + e.getMessage().getHeader("NTX_SystemId")));
            }
        });
        camel.start();
        // The static stub lives only inside this block, so the endpoint and its producer must be
        // created and used here.
        try (MockedStatic<FrameworkUtil> frameworkUtil = mockStatic(FrameworkUtil.class)) {
            frameworkUtil.when(() -> FrameworkUtil.getBundle(SystemGroupProducer.class)).thenReturn(bundle);
            camel.createProducerTemplate().sendBody("system-group:sales", "order");
        } finally {
            // Stopping in finally shuts the context down even if the send throws.
            camel.stop();
        }
        // Exactly one message, tagged with the group name "sales-group" rather than the profile
        // name "sales".
        assertEquals(List.of("order for sales-group"), received);
    }
}
