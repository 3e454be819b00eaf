package ru.alrevia.platform.core.support.runtime.ignite.ttl;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

/**
 * A second Hazelcast member on 127.0.0.1 for the smoke step of DisconnectedMembershipListener: joins the platform's
 * (Cellar's) cluster, stays the given seconds and leaves:
 * {@code HazelcastMember <group name> <platform port> <own port> <seconds>}.
 */
public class HazelcastMember {

    public static void main(String[] args) throws Exception {
        Config config = new Config();
        config.getGroupConfig().setName(args[0]).setPassword("pass");
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.socket.bind.any", "false");
        NetworkConfig network = config.getNetworkConfig();
        network.setPort(Integer.parseInt(args[2])).setPortAutoIncrement(false);
        network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        JoinConfig join = network.getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(true).addMember("127.0.0.1:" + args[1]);
        HazelcastInstance member = Hazelcast.newHazelcastInstance(config);
        System.out.println("joined: " + member.getCluster().getMembers().size() + " members");
        Thread.sleep(Integer.parseInt(args[3]) * 1000L);
        member.shutdown();
        System.out.println("left");
    }
}
