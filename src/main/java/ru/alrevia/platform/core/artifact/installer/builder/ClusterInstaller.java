package ru.alrevia.platform.core.artifact.installer.builder;

/**
 * Installs into Cellar cluster groups; without groups, every group of the cluster is a target.
 */
public interface ClusterInstaller extends Installer {

    ClusterInstaller groups(String... groups);
}
