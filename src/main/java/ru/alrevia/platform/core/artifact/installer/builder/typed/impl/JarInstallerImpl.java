/*
 * Bundle installer whose fallback location is the artifact location with "wrap:" put in front;
 * everything else comes from CommonBundleInstallerImpl.
 */
package ru.alrevia.platform.core.artifact.installer.builder.typed.impl;

import ru.alrevia.platform.core.artifact.installer.builder.typed.JarInstaller;

/**
 * Типизированный установщик для jar артефакта
 */
public class JarInstallerImpl extends CommonBundleInstallerImpl implements JarInstaller {

    @Override
    protected String getArtifactLocation() {
        return "wrap:" + super.getArtifactLocation();
    }
}
