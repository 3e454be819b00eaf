/*
 * Marker interface that adds nothing to the common bundle options.
 */
package ru.alrevia.platform.core.artifact.installer.builder.typed;

public interface BundleInstaller extends CommonBundleInstaller {
}
