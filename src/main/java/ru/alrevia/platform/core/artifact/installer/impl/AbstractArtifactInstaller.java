/*
 * Lets an installer register itself: after setCollector, init passes this instance to the
 * collector; without a collector init does nothing.
 */
package ru.alrevia.platform.core.artifact.installer.impl;

public abstract class AbstractArtifactInstaller {
    protected ArtifactInstallerCollector collector;

    public final void init() {
        if (collector != null) {
            collector.collectInstaller(this);
        }
    }

    public void setCollector(ArtifactInstallerCollector collector) {
        this.collector = collector;
    }
}
