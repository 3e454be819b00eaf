/*
 * Lists the ESB names found in its configuration. It shares its PID and the esb. prefix with
 * BridgeProfileSenderImpl, so the listed names are the ones the sender can reach.
 */
package ru.alrevia.esb.system.management.bridge.profile.manager.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;

/**
 * The other ESBs named in the configuration ru.alrevia.esb.bridge, one property esb.&lt;name&gt; =
 * &lt;URL of that ESB's bridge endpoint&gt; each. Published only while that configuration exists.
 */
@Component(service = BridgeService.class, configurationPid = BridgeServiceImpl.PID, configurationPolicy = ConfigurationPolicy.REQUIRE)
public class BridgeServiceImpl implements BridgeService {

    public static final String PID = "ru.alrevia.esb.bridge";
    public static final String ESB_PREFIX = "esb.";

    /**
     * Replaced on each configuration change; volatile so readers on other threads see the latest
     * map.
     */
    private volatile Map<String, Object> properties;

    @Activate
    @Modified
    public void activate(Map<String, Object> properties) {
        this.properties = properties;
    }

    @Override
    public List<String> getEsbList() {
        List<String> esbList = new ArrayList<>();
        // Only keys with the prefix count, and the prefix is cut off. For example, keys esb.b and
        // esb.c give [b, c] in the map's iteration order, and all other keys are skipped.
        for (String key : properties.keySet()) {
            if (key.startsWith(ESB_PREFIX)) {
                esbList.add(key.substring(ESB_PREFIX.length()));
            }
        }
        return esbList;
    }
}
