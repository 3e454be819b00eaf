/*
 * Fluent set of bundle install options. Every method returns a CommonBundleInstaller, so options
 * can be chained on one builder before the inherited install() runs. Start and stop come in plain,
 * boolean and "only" forms, and update can be given a symbolic name and a version.
 */
package ru.alrevia.platform.core.artifact.installer.builder.typed;

/**
 * Options for installing an artifact as an OSGi bundle.
 */
public interface CommonBundleInstaller extends TypedInstaller {

    CommonBundleInstaller start();

    CommonBundleInstaller startOnly();

    CommonBundleInstaller start(boolean value);

    CommonBundleInstaller stop();

    CommonBundleInstaller stopOnly();

    CommonBundleInstaller stop(boolean value);

    CommonBundleInstaller startLevel(int startLevel);

    CommonBundleInstaller installOnlyIfMissing();

    CommonBundleInstaller forceInstall();

    CommonBundleInstaller update();

    CommonBundleInstaller update(String symbolicName);

    CommonBundleInstaller update(String symbolicName, String version);

    CommonBundleInstaller updateOnly();

    CommonBundleInstaller refresh();

    CommonBundleInstaller rawUpdate();
}
