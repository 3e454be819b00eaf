/*
 * Entry point that gives either a builder for installing locally or one for installing into the
 * cluster.
 */
package ru.alrevia.platform.core.artifact.installer.builder;

public interface InstallersWithDefaults {

    LocalInstaller local();

    ClusterInstaller cluster();
}
