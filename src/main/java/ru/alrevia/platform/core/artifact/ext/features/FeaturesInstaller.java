package ru.alrevia.platform.core.artifact.ext.features;

import ru.alrevia.platform.core.artifact.installer.builder.typed.TypedInstaller;

/**
 * Installs a features repository (the source location) and some or all of its features.
 */
public interface FeaturesInstaller extends TypedInstaller {

    FeaturesInstaller inSequence(String sequenceId);

    FeaturesInstaller installAllFeatures();

    FeaturesInstaller installFeatures(String... features);

    FeaturesInstaller refresh();
}
