/*
 * Builder contract for installing or uninstalling Karaf features one at a time. feature(name)
 * opens a descriptor whose fluent options refine that feature. The descriptor also offers
 * feature(name), so further features can be chained from it.
 */
package ru.alrevia.platform.core.artifact.ext.features;

import ru.alrevia.platform.core.artifact.installer.builder.typed.TypedInstaller;

/**
 * Installs or uninstalls single Karaf features, each described by feature(name).
 */
public interface FeatureInstaller extends TypedInstaller {

    FeatureInstaller inSequence(String sequenceId);

    FeatureInstallDescriptor feature(String name);

    interface FeatureInstallDescriptor extends TypedInstaller {

        FeatureInstallDescriptor version(String version);

        FeatureInstallDescriptor noRefresh();

        FeatureInstallDescriptor noStart();

        FeatureInstallDescriptor noManage();

        FeatureInstallDescriptor upgrade();

        FeatureInstallDescriptor feature(String name);
    }
}
