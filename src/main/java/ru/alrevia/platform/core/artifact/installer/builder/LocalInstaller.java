package ru.alrevia.platform.core.artifact.installer.builder;

/**
 * Installs into this Karaf instance.
 */
public interface LocalInstaller extends Installer {
}
