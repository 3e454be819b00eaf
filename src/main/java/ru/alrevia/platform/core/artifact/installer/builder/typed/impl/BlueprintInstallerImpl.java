/*
 * Bundle installer whose fallback location is the artifact location with "blueprint:" put in
 * front; everything else comes from CommonBundleInstallerImpl.
 */
package ru.alrevia.platform.core.artifact.installer.builder.typed.impl;

import ru.alrevia.platform.core.artifact.installer.builder.typed.BlueprintInstaller;

/**
 * Типизированный установщик для blueprint артефакта
 */
public class BlueprintInstallerImpl extends CommonBundleInstallerImpl implements BlueprintInstaller {

    @Override
    protected String getArtifactLocation() {
        return "blueprint:" + super.getArtifactLocation();
    }
}
