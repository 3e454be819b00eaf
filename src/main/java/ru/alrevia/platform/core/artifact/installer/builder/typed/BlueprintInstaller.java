/*
 * Marker interface: a CommonBundleInstaller with no members of its own.
 */
package ru.alrevia.platform.core.artifact.installer.builder.typed;

public interface BlueprintInstaller extends CommonBundleInstaller {
}
