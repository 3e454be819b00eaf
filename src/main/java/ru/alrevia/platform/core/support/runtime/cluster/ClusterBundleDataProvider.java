package ru.alrevia.platform.core.support.runtime.cluster;

import java.util.List;

import org.osgi.framework.Bundle;

/**
 * Service telling which cluster groups hold a bundle. A group name starting with "?" is a group
 * whose bundle sync is off for that bundle.
 */
public interface ClusterBundleDataProvider {

    List<String> getGroups(Bundle bundle);
}
