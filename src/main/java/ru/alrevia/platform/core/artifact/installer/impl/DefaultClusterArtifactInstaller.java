/*
 * Cluster installer entry, registered under the name "local" unless setName changes it; each
 * createInstaller call returns a new DefaultCellarInstaller, so every caller gets its own builder.
 */
package ru.alrevia.platform.core.artifact.installer.impl;

import ru.alrevia.platform.core.artifact.installer.ArtifactInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.ClusterInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.impl.cluster.DefaultCellarInstaller;

public class DefaultClusterArtifactInstaller
        extends AbstractArtifactInstaller
        implements ArtifactInstaller<ClusterInstaller> {

    protected String name = "local";

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ClusterInstaller createInstaller() {
        return new DefaultCellarInstaller();
    }

    public void setName(String name) {
        this.name = name;
    }
}
