package ru.alrevia.platform.core.support.runtime.cluster.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.karaf.cellar.core.ClusterManager;
import org.apache.karaf.cellar.core.Group;
import org.apache.karaf.cellar.core.GroupManager;
import org.osgi.framework.Bundle;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.alrevia.platform.core.support.runtime.cluster.ClusterBundleDataProvider;

/**
 * Cellar groups of this node, read from each group's cluster bundle map (keys
 * "symbolicName/version"): a group holding the bundle by its name, a group not holding it as
 * "?name". A node in no group gives an empty list.
 */
@Component(service = ClusterBundleDataProvider.class, immediate = true)
public class CellarClusterBundleDataProvider implements ClusterBundleDataProvider {

    static final String BUNDLE_MAP = "org.apache.karaf.cellar.bundle.map.";

    @Reference
    volatile ClusterManager clusterManager;

    @Reference
    volatile GroupManager groupManager;

    @Override
    public List<String> getGroups(Bundle bundle) {
        String key = bundle.getSymbolicName() + "/" + bundle.getVersion();
        List<String> result = new ArrayList<>();
        for (Group group : groupManager.listLocalGroups()) {
            Map<?, ?> bundles = clusterManager.getMap(BUNDLE_MAP + group.getName());
            result.add(bundles != null && bundles.containsKey(key) ? group.getName() : "?" + group.getName());
        }
        return result;
    }
}
