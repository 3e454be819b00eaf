/*
 * Cluster-side helper base that keeps the config given by its installer, cast through
 * getConfigClass(); a non-null config of another type throws ClassCastException.
 */
package ru.alrevia.platform.core.artifact.ext.impl;

import ru.alrevia.platform.core.artifact.installer.builder.impl.cluster.ClusterTypedInstallerHelper;

public abstract class ClusterTypedConfigurableHelper<C> extends ClusterTypedInstallerHelper implements InstallerConfigurableHelper<C> {

    protected C config;

    @Override
    public void setConfig(C config) {
        this.config = getConfigClass().cast(config);
    }
}
