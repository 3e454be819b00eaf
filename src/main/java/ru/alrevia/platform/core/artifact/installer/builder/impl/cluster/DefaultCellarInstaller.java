/*
 * Cluster builder that collects target group names and passes them to each
 * ClusterTypedInstallerHelper it prepares.
 */
package ru.alrevia.platform.core.artifact.installer.builder.impl.cluster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.alrevia.platform.core.artifact.installer.builder.ClusterInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.impl.AbstractInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerHelperImpl;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerImpl;

/**
 * Builder for installs into Cellar cluster groups.
 */
public class DefaultCellarInstaller extends AbstractInstaller implements ClusterInstaller {

    protected final List<String> groups = new ArrayList<>();

    @Override
    public ClusterInstaller groups(String... groups) {
        // Names accumulate over calls and duplicates are kept: groups("a") followed by groups("a",
        // "b") gives [a, a, b].
        this.groups.addAll(Arrays.asList(groups));
        return this;
    }

    @Override
    protected Class<? extends TypedInstallerHelperImpl> getHelperClass() {
        return ClusterTypedInstallerHelper.class;
    }

    /**
     * Bundles have no cluster helper here: their typed installer reports "HELPER NOT FOUND".
     */
    @Override
    protected TypedInstallerHelperImpl createDefaultHelper(TypedInstallerImpl installer) {
        return null;
    }

    @Override
    protected void prepareHelper(TypedInstallerHelperImpl helper) {
        // setGroups copies the list, so groups added after this call do not reach this helper. An
        // empty list makes the helper use the groups this node belongs to. Other helper types get
        // no groups.
        if (helper instanceof ClusterTypedInstallerHelper) {
            ((ClusterTypedInstallerHelper) helper).setGroups(groups);
        }
    }
}
