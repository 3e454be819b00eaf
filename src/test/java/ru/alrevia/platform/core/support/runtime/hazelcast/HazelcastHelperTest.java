/*
 * Starts a real embedded single-member Hazelcast instance and checks that HazelcastHelper, given a
 * listener that was never activated, can remove that listener and then be destroyed without
 * throwing; the test passes when no exception escapes.
 */
package ru.alrevia.platform.core.support.runtime.hazelcast;

import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.MapListener;

class HazelcastHelperTest {

    @Test
    void aListenerNeverActivatedIsRemovedAndDestroyedQuietly() {
        Config config = new Config();
        // A random group name keeps this member from joining any other cluster on the same
        // network.
        config.getGroupConfig().setName(UUID.randomUUID().toString());
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        JoinConfig join = config.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        // Binding to loopback and turning off multicast and TCP/IP join leaves the instance as a
        // lone member.
        join.getTcpIpConfig().setEnabled(false);
        HazelcastInstance hz = Hazelcast.newHazelcastInstance(config);
        try {
            MapListener listener = (EntryAddedListener<String, Object>) event -> { };
            HazelcastHelper helper = new HazelcastHelper(hz, "c", Collections.singletonList(listener), false);
            helper.removeListener(listener);
            helper.destroy();
        } finally {
            // Shutting down in finally stops the member's threads even when the helper throws.
            hz.shutdown();
        }
    }
}
