/*
 * Registry of artifact installers keyed by name, which hands out the local and cluster builders.
 * collectInstaller fills a ConcurrentHashMap, and local() and cluster() read from it, so
 * installers can be collected on one thread while builders are requested on another.
 */
package ru.alrevia.platform.core.artifact.installer.builder.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.alrevia.platform.core.artifact.installer.ArtifactInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.ClusterInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.InstallersWithDefaults;
import ru.alrevia.platform.core.artifact.installer.builder.LocalInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.impl.cluster.DefaultCellarInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.impl.local.DefaultLocalInstaller;
import ru.alrevia.platform.core.artifact.installer.impl.AbstractArtifactInstaller;
import ru.alrevia.platform.core.artifact.installer.impl.ArtifactInstallerCollector;

/**
 * Collects the installer suppliers by name. local() and cluster() take a new builder from the
 * supplier named "local" or "cluster", or the built-in default when none is collected.
 */
public class InstallersWithDefaultsImpl implements InstallersWithDefaults, ArtifactInstallerCollector {

    /**
     * local() and cluster() look up these names. An installer whose getName() returns one of them
     * replaces the built-in default builder.
     */
    public static final String LOCAL = "local";
    public static final String CLUSTER = "cluster";

    protected final Map<String, ArtifactInstaller<?>> installers = new ConcurrentHashMap<>();

    @Override
    public void collectInstaller(AbstractArtifactInstaller installer) {
        // Other AbstractArtifactInstaller subtypes are ignored, since only an ArtifactInstaller
        // has a name and can create a builder.
        if (installer instanceof ArtifactInstaller) {
            ArtifactInstaller<?> artifactInstaller = (ArtifactInstaller<?>) installer;
            // A later installer with the same name replaces the earlier one. A null name throws,
            // because ConcurrentHashMap rejects null keys.
            installers.put(artifactInstaller.getName(), artifactInstaller);
        }
    }

    @Override
    public LocalInstaller local() {
        ArtifactInstaller<?> installer = installers.get(LOCAL);
        // The cast requires the installer collected as "local" to create a LocalInstaller; any
        // other builder type throws ClassCastException here.
        return installer != null ? (LocalInstaller) installer.createInstaller() : new DefaultLocalInstaller();
    }

    @Override
    public ClusterInstaller cluster() {
        ArtifactInstaller<?> installer = installers.get(CLUSTER);
        return installer != null ? (ClusterInstaller) installer.createInstaller() : new DefaultCellarInstaller();
    }
}
