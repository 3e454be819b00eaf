/*
 * Local installer entry, registered under the name "local" unless setName changes it; each
 * createInstaller call returns a new DefaultLocalInstaller, so every caller gets its own builder.
 */
package ru.alrevia.platform.core.artifact.installer.impl;

import ru.alrevia.platform.core.artifact.installer.ArtifactInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.LocalInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.impl.local.DefaultLocalInstaller;

public class DefaultLocalArtifactInstaller
        extends AbstractArtifactInstaller
        implements ArtifactInstaller<LocalInstaller> {

    protected String name = "local";

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocalInstaller createInstaller() {
        return new DefaultLocalInstaller();
    }

    public void setName(String name) {
        this.name = name;
    }
}
