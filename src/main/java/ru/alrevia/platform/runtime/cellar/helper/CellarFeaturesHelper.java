/*
 * Runs features operations on one Cellar cluster group. Each operation first checks the group and
 * the producer switch, then switches the context class loader and changes the group's repository
 * and feature maps in the cluster. Last, it sends a cluster event stamped with the group and the
 * local node. All five setters must be called before any operation. The overloads not used by the
 * installers throw.
 */
package ru.alrevia.platform.runtime.cellar.helper;

import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.openmbean.TabularData;

import org.apache.karaf.cellar.core.CellarSupport;
import org.apache.karaf.cellar.core.ClusterManager;
import org.apache.karaf.cellar.core.Group;
import org.apache.karaf.cellar.core.GroupManager;
import org.apache.karaf.cellar.core.control.SwitchStatus;
import org.apache.karaf.cellar.core.event.EventProducer;
import org.apache.karaf.cellar.core.event.EventType;
import org.apache.karaf.cellar.features.ClusterFeaturesEvent;
import org.apache.karaf.cellar.features.ClusterRepositoryEvent;
import org.apache.karaf.cellar.features.Constants;
import org.apache.karaf.cellar.features.FeatureState;
import org.apache.karaf.cellar.features.management.CellarFeaturesMBean;
import org.apache.karaf.features.Feature;
import org.apache.karaf.features.FeatureEvent;
import org.apache.karaf.features.FeaturesService;
import org.apache.karaf.features.Repository;
import org.apache.karaf.features.RepositoryEvent;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Cluster features operations on a Cellar group: each updates the group's shared repository and
 * feature state and sends the cluster event through its event producer, which may be a sequence
 * builder instead of the cluster's own producer. Only the operations the platform's installers
 * use are supported.
 */
public class CellarFeaturesHelper implements CellarFeaturesMBean {

    /**
     * These are filled by the setters below. checkGroup reads groupManager and eventProducer, so
     * both must be set before the first call.
     */
    protected ClusterManager clusterManager;
    protected ConfigurationAdmin configurationAdmin;
    protected EventProducer eventProducer;
    protected FeaturesService featuresService;
    protected GroupManager groupManager;

    public void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    public void setEventProducer(EventProducer eventProducer) {
        this.eventProducer = eventProducer;
    }

    public void setFeaturesService(FeaturesService featuresService) {
        this.featuresService = featuresService;
    }

    public void setGroupManager(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    /**
     * Every public operation calls this before it touches a cluster map. An unknown group throws
     * IllegalArgumentException and a producer switched OFF throws IllegalStateException, so a
     * rejected call changes nothing and sends nothing.
     */
    protected Group checkGroup(String groupName) {
        Group group = groupManager.findGroupByName(groupName);
        if (group == null) {
            throw new IllegalArgumentException("Cluster group " + groupName + " doesn't exist");
        }
        if (eventProducer.getSwitch().getStatus().equals(SwitchStatus.OFF)) {
            throw new IllegalStateException("Cluster event producer is OFF");
        }
        return group;
    }

    /**
     * Cluster maps deserialise their values with the context class loader.
     */
    protected <T> T withClassLoader(Callable<T> action) throws Exception {
        // The caller's loader is saved and put back in finally, so it is restored even when the
        // action throws.
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            return action.call();
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    /**
     * Each group has its own map, named by the constant, a dot and the group name. Keys are
     * repository URLs and values are repository names.
     */
    protected Map<String, String> repositories(String groupName) {
        return clusterManager.getMap(Constants.REPOSITORIES_MAP + "." + groupName);
    }

    /**
     * Keys take the form "name/version", as built in storeRepository, for example "web/1.2.0".
     */
    protected Map<String, FeatureState> features(String groupName) {
        return clusterManager.getMap(Constants.FEATURES_MAP + "." + groupName);
    }

    /**
     * The event gets its source group and local node before it reaches whichever producer was
     * injected.
     */
    protected void send(org.apache.karaf.cellar.core.event.Event event, Group group) {
        event.setSourceGroup(group);
        event.setSourceNode(clusterManager.getNode());
        eventProducer.produce(event);
    }

    @Override
    public List<String> getRepositories(String groupName) throws Exception {
        checkGroup(groupName);
        // The keys are copied into a new list, so later changes to the cluster map do not show in
        // the result.
        return withClassLoader(() -> new ArrayList<>(repositories(groupName).keySet()));
    }

    @Override
    public void addRepository(String groupName, String url, String name, boolean install) throws Exception {
        Group group = checkGroup(groupName);
        withClassLoader(() -> {
            Map<String, String> repositories = repositories(groupName);
            // A duplicate URL is rejected before the repository is read, so no state is stored and
            // no event is sent.
            if (repositories.containsKey(url)) {
                throw new IllegalArgumentException("Features repository URL " + url + " already registered");
            }
            // If the URL is malformed or the repository can't be read, storeRepository throws
            // before the event is built, and the add fails with nothing sent.
            storeRepository(groupName, url);
            ClusterRepositoryEvent event = new ClusterRepositoryEvent(url, RepositoryEvent.EventType.RepositoryAdded);
            event.setInstall(install);
            send(event, group);
            return null;
        });
    }

    @Override
    public void refreshRepository(String groupName, String url) throws Exception {
        Group group = checkGroup(groupName);
        withClassLoader(() -> {
            // A refresh only applies to a URL that is already registered. It stores the repository
            // again, which updates its name and adds any new features, then sends RepositoryAdded
            // with the refresh flag set.
            if (!repositories(groupName).containsKey(url)) {
                throw new IllegalArgumentException("Features repository URL " + url + " not found in cluster group " + groupName);
            }
            storeRepository(groupName, url);
            ClusterRepositoryEvent event = new ClusterRepositoryEvent(url, RepositoryEvent.EventType.RepositoryAdded);
            event.setRefresh(true);
            send(event, group);
            return null;
        });
    }

    @Override
    public void removeRepository(String groupName, String url, boolean uninstall) throws Exception {
        Group group = checkGroup(groupName);
        withClassLoader(() -> {
            // remove returns null when the URL is absent, so this one call both checks and
            // removes. Only the repository entry is removed here; the features map is left
            // untouched.
            if (repositories(groupName).remove(url) == null) {
                throw new IllegalArgumentException("Features repository URL " + url + " not found in cluster group " + groupName);
            }
            ClusterRepositoryEvent event = new ClusterRepositoryEvent(url, RepositoryEvent.EventType.RepositoryRemoved);
            event.setUninstall(uninstall);
            send(event, group);
            return null;
        });
    }

    /**
     * Reads the repository and records it and its features in the group's cluster state.
     */
    protected void storeRepository(String groupName, String url) throws Exception {
        // new URI throws URISyntaxException for a malformed URL before the cluster maps are
        // changed.
        Repository repository = featuresService.createRepository(new URI(url));
        repositories(groupName).put(url, repository.getName());
        Map<String, FeatureState> features = features(groupName);
        for (Feature feature : repository.getFeatures()) {
            String key = feature.getName() + "/" + feature.getVersion();
            // Features already in the map keep their installed flag. Only newly seen features take
            // their installed state from the local features service.
            if (!features.containsKey(key)) {
                FeatureState state = new FeatureState();
                state.setName(feature.getName());
                state.setVersion(feature.getVersion());
                state.setInstalled(featuresService.isInstalled(feature));
                features.put(key, state);
            }
        }
    }

    @Override
    public void installFeature(String groupName, String name) throws Exception {
        // A null version makes changeFeature pick the highest version of the name, and every flag
        // defaults to false.
        installFeature(groupName, name, null, false, false, false, false);
    }

    @Override
    public void installFeature(String groupName, String name, String version, boolean noRefresh, boolean noStart, boolean noManage, boolean upgrade) throws Exception {
        changeFeature(groupName, name, version, true, noRefresh, noStart, noManage, upgrade);
    }

    @Override
    public void uninstallFeature(String groupName, String name, String version, boolean noRefresh) throws Exception {
        // The install-only flags noStart, noManage and upgrade are always false for an uninstall.
        changeFeature(groupName, name, version, false, noRefresh, false, false, false);
    }

    /**
     * Marks the feature (the newest of that name when no version is given) in the group's state
     * and sends the install or uninstall event.
     */
    protected void changeFeature(String groupName, String name, String version, boolean install,
            boolean noRefresh, boolean noStart, boolean noManage, boolean upgrade) throws Exception {
        Group group = checkGroup(groupName);
        // A CellarSupport is built on every call with the same managers, to check the outbound
        // rules of the features category. A blocked name throws before any map is read.
        CellarSupport support = new CellarSupport();
        support.setClusterManager(clusterManager);
        support.setGroupManager(groupManager);
        support.setConfigurationAdmin(configurationAdmin);
        if (!support.isAllowed(group, Constants.CATEGORY, name, EventType.OUTBOUND)) {
            throw new IllegalArgumentException("Feature " + name + " is blocked outbound for cluster group " + groupName);
        }
        withClassLoader(() -> {
            Map<String, FeatureState> features = features(groupName);
            String found = null;
            // The loop keeps the highest version among entries with a matching name (and matching
            // version, when one is given). Example: for entries "web/1.9" and "web/1.10",
            // compareVersions compares 9 with 10 as numbers, so "web/1.10" wins.
            for (Map.Entry<String, FeatureState> entry : features.entrySet()) {
                FeatureState state = entry.getValue();
                if (state.getName().equals(name) && (version == null || state.getVersion().equals(version))
                        && (found == null || compareVersions(features.get(found).getVersion(), state.getVersion()) < 0)) {
                    found = entry.getKey();
                }
            }
            // No matching entry means an unknown name or version in this group, and nothing is
            // sent.
            if (found == null) {
                throw new IllegalArgumentException("Feature " + name + (version != null ? "/" + version : "")
                        + " doesn't exist in cluster group " + groupName);
            }
            FeatureState state = features.get(found);
            state.setInstalled(install);
            // The changed state is written back with put, so the change is stored in the map and
            // not only on the object read from it.
            features.put(found, state);
            // The event carries the requested version, which is null when none was given, and not
            // the version found above.
            send(new ClusterFeaturesEvent(name, version, noRefresh, noStart, noManage, upgrade,
                    install ? FeatureEvent.EventType.FeatureInstalled : FeatureEvent.EventType.FeatureUninstalled), group);
            return null;
        });
    }

    /**
     * Compares versions segment by segment, numerically where both segments are numbers.
     */
    private static int compareVersions(String a, String b) {
        // Versions split at dots and hyphens. Example: "1.2.10" against "1.2.9" ties on 1 and 2,
        // then 10 beats 9 as a number. BigInteger keeps long digit runs from overflowing. Segments
        // that are not both numbers compare as strings.
        String[] x = a.split("[.\\-]");
        String[] y = b.split("[.\\-]");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = x[i].matches("\\d+") && y[i].matches("\\d+")
                    ? new BigInteger(x[i]).compareTo(new BigInteger(y[i]))
                    : x[i].compareTo(y[i]);
            if (c != 0) {
                return c;
            }
        }
        // When all shared segments are equal, the version with more segments is larger, so "1.0"
        // sorts below "1.0.1" and also below "1.0.0".
        return Integer.compare(x.length, y.length);
    }

    /**
     * This overload and the others below always throw UnsupportedOperationException. Callers must
     * use the implemented signatures above.
     */
    @Override
    public void addRepository(String groupName, String url) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addRepository(String groupName, String url, String name) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeRepository(String groupName, String url) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void installFeature(String groupName, String name, boolean noRefresh, boolean noStart, boolean noManage, boolean upgrade) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void installFeature(String groupName, String name, String version) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void uninstallFeature(String groupName, String name) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void uninstallFeature(String groupName, String name, boolean noRefresh) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void uninstallFeature(String groupName, String name, String version) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void block(String groupName, String name, boolean whitelist, boolean blacklist, boolean in, boolean out) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public TabularData getFeatures(String groupName) throws Exception {
        throw new UnsupportedOperationException();
    }
}
